package unnamed;

import app.belleto.app.MainActivity;

/**
 * The clock of the TX slot cycle (MainActivity.cycleClock). After the operating settings were
 * replaced (a settings restore), the open cycle is closed so its timing starts over at the next
 * slot with the new settings, and the TX window controls and status line show it.
 */
public final class MainCycleClock {
    public final MainActivity activity;

    public MainCycleClock(MainActivity activity) {
        this.activity = activity;
    }

    public void restart() {
        CycleController cycle = activity.cycleController;
        if (cycle != null) {
            cycle.resetCycle();
        }
        LifecycleRunner lifecycle = activity.lifecycleRunner;
        if (lifecycle != null) {
            lifecycle.host.refreshControls();
            lifecycle.host.refreshStatus();
        }
    }
}
