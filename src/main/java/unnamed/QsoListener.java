package unnamed;

/**
 * Listens for the QSO exchange on behalf of the views. owner is the PanelOwner whose UI binding
 * reaches the bridge.
 */
public class QsoListener {
    public final Object owner;

    public QsoListener(Object owner) {
        this.owner = owner;
    }

    /** A report received for the running exchange goes into the operating log with its time. */
    public void onReport(long receivedAt, Exchange exchange, String to, String text) {
        ((PanelOwner) owner).ui.bridge.logMessage("Report received at " + receivedAt + " for " + to + ": " + text);
    }

    /** The QSO state was cleared (the current operation ended); the operating log notes it. */
    public void onCleared() {
        ((PanelOwner) owner).ui.bridge.logMessage("QSO state cleared");
    }
}
