package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity's time source as the diagnostics read it: the clock owner's current status,
 * reduced to its authority (source name), level and confidence.
 */
public final class TimeAuthority {
    public final MainActivity activity;

    public TimeAuthority(MainActivity activity) {
        this.activity = activity;
    }

    public TimeQuality quality() {
        ClockOwnerRef holder = activity.clockHolder;
        if (holder == null || holder.service == null) {
            return new TimeQuality("unavailable", 0, "");
        }
        ClockState2 status = holder.service.buildStatus();
        return new TimeQuality(status.sourceName, status.authorityLevel, status.confidence);
    }
}
