package unnamed;

import app.belleto.app.MainActivity;

/**
 * Redraws the operating screen after a station change: the header (the status strip's UTC and
 * grid labels) and the panels.
 */
public final class ScreenCoordinator {
    public final MainActivity activity;
    public final MainActivityBridge bridge;

    public ScreenCoordinator(MainActivity activity, MainActivityBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    public void refreshHeader() {
        StationStatusBinder strip = activity.stationStatusBinder;
        if (strip != null) {
            strip.clearCurrentOperation();
        }
    }

    public void refreshPanels() {
        bridge.refreshPanels();
    }
}
