/*
 * Acts as a Choreographer frame callback that posts itself again every frame while active and
 * measures the gap between frames. It passes a line of the form UI_PERF|stallMs=N|thermal=STATUS
 * to the reporter. Setting active and posting once starts it; clearing active stops it, because
 * the early return skips the next post.
 */
package unnamed;

import android.os.Build;
import android.os.PowerManager;
import android.view.Choreographer;

import java.util.function.Consumer;

// Reports frame stalls of 100 ms or more, and otherwise at most once a minute, with the thermal status.
public final class ThermalStallMonitor implements Choreographer.FrameCallback {
    public final Consumer reporter;
    public final PowerManager powerManager;
    public boolean active;
    public long lastFrameNanos;
    public long lastReportNanos;

    public ThermalStallMonitor(PowerManager powerManager, DispatchingConsumer consumer) {
        this.powerManager = powerManager;
        this.reporter = consumer;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        if (!active) {
            return;
        }
        // The first frame has no earlier time, so its stall is 0; frames 16.7 ms apart give 16 ms.
        long stallNanos = lastFrameNanos <= 0
            ? 0L
            : frameTimeNanos - lastFrameNanos;
        long lastReportNanos = this.lastReportNanos;
        // 100000000 ns is 100 ms and 60000000000 ns is 60 s. A 120 ms gap reports at once, while a
        // 16 ms gap 30 s after the last report does not; the first frame always reports.
        boolean shouldReport = stallNanos >= 100000000L
            ? true
            : !(lastReportNanos > 0L
            && frameTimeNanos - lastReportNanos < 60000000000L);
        if (shouldReport) {
            // Integer division drops the fraction, so 16.7 ms becomes 16.
            long stallMillis = Math.max(0L, stallNanos / 1000000L);
            StringBuilder msg = new StringBuilder()
                .append("UI_PERF|stallMs=")
                .append(stallMillis)
                .append("|thermal=");

            String thermalLabel = "UNKNOWN";
            PowerManager pm = powerManager;
            // getCurrentThermalStatus needs API 29. Codes 0 to 6 are PowerManager's
            // THERMAL_STATUS_NONE to THERMAL_STATUS_SHUTDOWN, and any other code stays UNKNOWN.
            if (pm != null && Build.VERSION.SDK_INT >= 29) {
                switch (pm.getCurrentThermalStatus()) {
                    case 0: thermalLabel = "NONE"; break;
                    case 1: thermalLabel = "LIGHT"; break;
                    case 2: thermalLabel = "MODERATE"; break;
                    case 3: thermalLabel = "SEVERE"; break;
                    case 4: thermalLabel = "CRITICAL"; break;
                    case 5: thermalLabel = "EMERGENCY"; break;
                    case 6: thermalLabel = "SHUTDOWN"; break;
                }
            }
            msg.append(thermalLabel);

            String result = msg.toString();
            reporter.accept(result);
            // Stall reports also reset this time, so the minute count restarts from the latest
            // report.
            this.lastReportNanos = frameTimeNanos;
        }

        lastFrameNanos = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }
}
