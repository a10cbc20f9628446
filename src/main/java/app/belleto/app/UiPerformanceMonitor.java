/*
 * Watches UI frame timing through Choreographer and reports whenever two frames are 100 ms or more
 * apart. It also sends a heartbeat report at least every 60 seconds. start() resets the timestamps
 * and posts the callback. doFrame re-posts itself every frame until stop() clears running and
 * removes it. Each report is one line holding the gap in milliseconds and the thermal status.
 */
package app.belleto.app;

import android.os.Build;
import android.os.PowerManager;
import android.view.Choreographer;

import java.util.function.Consumer;

/** Frame observer that reports stalls and a periodic thermal heartbeat. */
final class UiPerformanceMonitor implements Choreographer.FrameCallback {
    private static final long STALL_NANOS = 100_000_000L;
    private static final long HEARTBEAT_NANOS = 60_000_000_000L;

    private final PowerManager powerManager;
    private final Consumer<String> diagnostic;
    private boolean running;
    private long previousFrameNanos;
    private long previousReportNanos;

    UiPerformanceMonitor(PowerManager powerManager, Consumer<String> diagnostic) {
        this.powerManager = powerManager;
        // A null consumer becomes a no-op, so doFrame can report without null checks.
        this.diagnostic = diagnostic != null ? diagnostic : ignored -> {};
    }

    void start() {
        if (running) return;
        running = true;
        // Zeroed so that the first frame after start has no gap and, since nothing has been
        // reported yet, always emits a heartbeat with stallMs=0.
        previousFrameNanos = 0L;
        previousReportNanos = 0L;
        Choreographer.getInstance().postFrameCallback(this);
    }

    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // For example, frames at 1_000_000_000 and 1_250_000_000 ns give a 250 ms gap. That meets
        // the 100 ms threshold and reports stallMs=250.
        long frameGap = previousFrameNanos > 0L ? frameTimeNanos - previousFrameNanos : 0L;
        boolean periodic = previousReportNanos <= 0L
            || frameTimeNanos - previousReportNanos >= HEARTBEAT_NANOS;
        if (frameGap >= STALL_NANOS || periodic) {
            diagnostic.accept("UI_PERF"
                + "|stallMs=" + Math.max(0L, frameGap / 1_000_000L)
                + "|thermal=" + thermalLabel());
            previousReportNanos = frameTimeNanos;
        }
        previousFrameNanos = frameTimeNanos;
        // A Choreographer callback fires once, so it must be posted again every frame to keep
        // observing.
        Choreographer.getInstance().postFrameCallback(this);
    }

    private String thermalLabel() {
        // getCurrentThermalStatus exists only from API 29 (Q). Older devices and a missing
        // PowerManager report UNKNOWN.
        if (powerManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "UNKNOWN";
        return switch (powerManager.getCurrentThermalStatus()) {
            case PowerManager.THERMAL_STATUS_NONE -> "NONE";
            case PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT";
            case PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE";
            case PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE";
            case PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL";
            case PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY";
            case PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN";
            default -> "UNKNOWN";
        };
    }
}
