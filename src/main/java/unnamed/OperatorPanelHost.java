package unnamed;

/**
 * The operating screen's host as the operator panel and its toasts reach it (MainUi.host): the
 * bridge to the activity.
 */
public final class OperatorPanelHost {
    public final MainActivityBridge holder;

    public OperatorPanelHost(MainActivityBridge holder) {
        this.holder = holder;
    }
}
