/*
 * Starts a tune session and pairs it with a background telemetry thread. run first calls beginTune
 * on the calling thread and keeps its summary. It then builds a TelemetryPoller that shares the
 * active flag, pending-error reference, sampler and reporter with the caller, and starts it as a
 * daemon.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Runs the tune, then starts a daemon telemetry thread and stores it in the given slot. */
public final class TuneTelemetryTask implements StringTask {
    public final Geography tuner;
    public final UsbDevice device;
    public final RadioSession4 session;
    public final long startedAt;
    public final boolean[] running;
    public final Thread[] threadSlot;
    public final AtomicBoolean active;
    public final AtomicReference pendingError;
    public final long timeoutMillis;
    public final MeterReadingHandler sampler;
    public final MeterReadingHandler reporter;

    public TuneTelemetryTask(
            Geography tuner, UsbDevice device, RadioSession4 session,
            long startedAt, boolean[] running, Thread[] threadSlot, long timeoutMillis,
            MeterReadingHandler sampler, MeterReadingHandler reporter, AtomicBoolean active,
            AtomicReference pendingError) {
        this.tuner = tuner;
        this.device = device;
        this.session = session;
        this.startedAt = startedAt;
        this.running = running;
        this.threadSlot = threadSlot;
        this.active = active;
        this.pendingError = pendingError;
        this.timeoutMillis = timeoutMillis;
        this.sampler = sampler;
        this.reporter = reporter;
    }

    @Override
    public final String run() {
        String summary = tuner.beginTune(device, session, startedAt, running);
        Thread telemetry = new Thread(new TelemetryPoller(tuner, active, sampler, timeoutMillis,
                device, session, reporter, pendingError), tuner.modeOrPrefixLength == 2 ? "automatic-tune-telemetry" : "manual-tune-telemetry");
        // As a daemon thread the poller does not keep the JVM alive on its own.
        telemetry.setDaemon(true);
        telemetry.start();
        // The slot is written only after start, so a reader of threadSlot[0] can still see its
        // earlier content while the poller is already running.
        threadSlot[0] = telemetry;
        return summary;
    }
}
