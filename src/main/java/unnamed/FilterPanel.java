package unnamed;

/**
 * The workspace's traffic filter chooser: selection holds the chooser's state (its value is the chosen TrafficFilter),
 * which MainActivity saves with the instance state as "workspace.filter".
 */
public final class FilterPanel {
    public final Object selection;

    public FilterPanel(Object selection) {
        this.selection = selection;
    }
}
