package unnamed;

/**
 * The operating screen as the operator cards and the hunter section reach it: the screen's
 * controller, whose view is the main screen the status cards are placed in, and the CQ transmit
 * bridge that the cards' buttons and the QSO action panel act through.
 */
public final class OperatorHost {
    public final Controller controller;
    public final CqTransmitBridge bridge;

    public OperatorHost(Controller controller, CqTransmitBridge bridge) {
        this.controller = controller;
        this.bridge = bridge;
    }
}
