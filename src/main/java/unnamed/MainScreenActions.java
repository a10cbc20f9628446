package unnamed;

/**
 * The main screen's action targets as ActionRunnable3 reaches them: screen.panels is the activity's
 * component slots (the shared binding, the main panel and the clock host) and
 * screen.workspace.navigator the workspace controller that switches pages and shows panels.
 */
public final class MainScreenActions {
    public final Screen screen;

    public MainScreenActions(ActivityBridge panels, WorkspaceController navigator) {
        this.screen = new Screen(panels, new Workspace(navigator));
    }

    /** The parts of the main screen that the actions use. */
    public static final class Screen {
        public final ActivityBridge panels;
        public final Workspace workspace;

        public Screen(ActivityBridge panels, Workspace workspace) {
            this.panels = panels;
            this.workspace = workspace;
        }
    }

    /** The workspace, by the navigator that moves between its pages. */
    public static final class Workspace {
        public final WorkspaceController navigator;

        public Workspace(WorkspaceController navigator) {
            this.navigator = navigator;
        }
    }
}
