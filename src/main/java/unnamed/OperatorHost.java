package unnamed;

/**
 * The operating screen as the operator cards and the hunter section reach it: the screen's
 * controller, whose view is the main screen the status cards are placed in.
 */
public final class OperatorHost {
    public final Controller controller;

    public OperatorHost(Controller controller) {
        this.controller = controller;
    }
}
