package unnamed;

/**
 * The spots page's minute refresh (kind 5): while the page is open, auto refresh is on and this
 * is still the page's refresh, it refreshes the stores and the panel and queues itself again
 * 60 000 ms later.
 */
public final class ScheduledRefresh implements Runnable {
    public final int kind;
    public final SpotsController controller;
    public final SpaceWeatherPanel panel;

    public ScheduledRefresh(int kind, SpotsController controller, SpaceWeatherPanel panel) {
        this.kind = kind;
        this.controller = controller;
        this.panel = panel;
    }

    @Override
    public void run() {
        if (kind != 5) {
            throw new IllegalStateException("Unknown refresh " + kind);
        }
        SpotsController controller = this.controller;
        // A refresh replaced by a later build, or left over after close, stops here.
        if (controller.closed || controller.scheduledRefresh != this || !controller.autoRefresh) {
            return;
        }
        controller.refreshSpots();
        controller.scheduler.postDelayed(this, 60000L);
    }
}
