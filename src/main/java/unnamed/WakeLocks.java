package unnamed;

import android.os.PowerManager;

/** The activity's wake locks: the power service they come from and the log their changes go to. */
public final class WakeLocks {
    public final PowerManager powerManager;
    public final DispatcherLog log;

    public WakeLocks(PowerManager powerManager, DispatcherLog log) {
        this.powerManager = powerManager;
        this.log = log;
    }
}
