package unnamed;

/**
 * A panel with one action that a click runs (ClickDispatcher2 kind 9).
 */
public interface ActionPanel {
    void performAction();
}
