package unnamed;

/**
 * An action asked of a QSO panel control (ControlPanel.runAction); kind names it. QsoSelector asks
 * kind 0 of the message-retry control before it starts a QSO.
 */
public class PanelAction {
    public final int kind;

    public PanelAction(int kind) {
        this.kind = kind;
    }
}
