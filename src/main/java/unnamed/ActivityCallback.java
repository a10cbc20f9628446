package unnamed;

import app.belleto.app.MainActivity;

/**
 * A callback into the activity that the runtime attach hands to one helper; kind says which one:
 * 1 the storage set, 2 the UI binding, 3 the CQ templates, 7 the POTA QRT post.
 */
public final class ActivityCallback {
    public final MainActivity activity;
    public final int kind;

    public ActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
