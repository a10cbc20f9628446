package unnamed;

import app.belleto.app.MainActivity;

/**
 * The decoder's hold on the activity: the bridge it reports through and the coordinator steps
 * that start and stop decoding.
 */
public final class DecoderHost {
    public final MainActivity activity;
    public final MainActivityBridge bridge;
    public final CoordinatorTask start;
    public final CoordinatorTask stop;

    public DecoderHost(MainActivity activity, MainActivityBridge bridge, CoordinatorTask start, CoordinatorTask stop) {
        this.activity = activity;
        this.bridge = bridge;
        this.start = start;
        this.stop = stop;
    }
}
