package unnamed;

import android.os.SystemClock;

public final class MonotonicClock {
    public boolean started;
    public long baseValue;
    public long baseTime;
    public long lastTime;

    public final synchronized long advance(long time, long value) {
        // Rebases on the first call or when time goes backwards. With base time 100 and value
        // 5000, time 130 gives 5030.
        if (!started || time < lastTime) {
            started = true;
            baseTime = time;
            baseValue = value;
        }
        lastTime = time;
        return baseValue + (time - baseTime);
    }

    /**
     * The running frame count that lines up with a hardware timestamp's frame position: the first
     * timestamp anchors the two counts, later ones move by the hardware frames since then.
     */
    public final long anchorFrame(long framePosition, long frameCount) {
        return advance(framePosition, frameCount);
    }

    /** Now on the boot-time clock, the timebase the capture timestamps are read in. */
    public static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
