package unnamed;

import app.belleto.app.MainActivity;

/**
 * The spots page's surface as the attach builds it: the activity, the app state the page follows
 * and the page's own bridge (MainActivityBridge kind 14).
 */
public final class SpotsSurface {
    public final MainActivity activity;
    public final AppState state;
    public final MainActivityBridge bridge;

    public SpotsSurface(MainActivity activity, AppState state, MainActivityBridge bridge) {
        this.activity = activity;
        this.state = state;
        this.bridge = bridge;
    }
}
