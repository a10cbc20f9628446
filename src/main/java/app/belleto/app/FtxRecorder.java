/*
 * Keeps at most one ContinuousAudioCapture reference under the instance monitor. ensure recreates
 * the capture whenever it is missing, bound to another device, stopped or failed. captureWindow
 * waits, through the WaitStrategy, until the window's decision point on the app clock, then wraps
 * a padded PCM view of the running capture together with its timing in a Result.
 * suspendForTransmit sets the suspended flag and closes the capture; after that, ensure refuses to
 * run until resumeAfterTransmit or close clears the flag.
 */
package app.belleto.app;

import android.media.AudioDeviceInfo;
import android.os.SystemClock;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Owns the one reusable external-audio capture used by FT4/FT8 receive.
 *
 * <p>Receive windows are taken as padded views of the running capture, and the
 * capture is suspended and released before transmit.</p>
 */
final class FtxRecorder implements AutoCloseable {
    interface WaitStrategy {
        boolean await(long millis) throws InterruptedException;
    }

    /** Completed receive plus its timing. */
    static final class Result {
        final CapturedWindow window;
        final long elapsedMillis;
        final long decisionMillis;

        Result(CapturedWindow window, long elapsedMillis, long decisionMillis) {
            this.window = window;
            this.elapsedMillis = elapsedMillis;
            this.decisionMillis = decisionMillis;
        }
    }

    private final LongSupplier appClock;
    private final ContinuousAudioCapture.SampleSink sampleSink;
    private final BooleanSupplier ready;
    private final WaitStrategy waitStrategy;
    /**
     * Guarded by this. It is null before the first ensure, after stop, and from the start of a
     * suspension.
     */
    private ContinuousAudioCapture capture;
    private boolean suspended;

    FtxRecorder(LongSupplier appClock,
                ContinuousAudioCapture.SampleSink sampleSink,
                BooleanSupplier ready, WaitStrategy waitStrategy) {
        this.appClock = appClock;
        this.sampleSink = sampleSink;
        this.ready = ready;
        this.waitStrategy = waitStrategy;
    }

    synchronized boolean isSuspended() { return suspended; }

    synchronized String status() {
        if (suspended) return "released for TX";
        if (capture == null) return "not running";
        Exception failure = capture.failure();
        return failure == null ? "running" : "failed: " + failure.getMessage();
    }

    /**
     * Throws while suspended, so callers must check isSuspended first. An existing capture is
     * reused only if it matches the device, is still running and has no failure; otherwise the old
     * one is closed before a new one is started.
     */
    synchronized ContinuousAudioCapture ensure(AudioDeviceInfo device) {
        if (suspended) throw new IllegalStateException("RX capture is intentionally suspended for TX");
        if (capture == null || !capture.matches(device) || !capture.isRunning()
                || capture.failure() != null) {
            stopLocked();
            capture = new ContinuousAudioCapture(device, appClock::getAsLong, sampleSink);
            capture.start();
        }
        return capture;
    }

    /** Waits until the deadline can collect the requested padded PCM window. */
    Result captureWindow(DigitalMode mode, AudioDeviceInfo device, long startMillis,
                         long coveredMillis, DecodeStage stage) throws Exception {
        // Measured with elapsedRealtime, not appClock, so Result.elapsedMillis reports how long
        // this call took, including its wait.
        long began = SystemClock.elapsedRealtime();
        if (!ready.getAsBoolean()) throw new IllegalStateException("Radio is not connected and CAT-validated.");
        ContinuousAudioCapture active = ensure(device);
        if (active.failure() != null) {
            throw new IllegalStateException("RX capture failed: " + active.failure().getMessage());
        }
        // A covered span longer than one slot is capped at slotMillis.
        long decision = Math.min(mode.slotMillis, coveredMillis);
        // Computed on the app clock. For example, with start S, decision D and now at S+D-300, the
        // wait is 300 ms; if the decision point has already passed, there is no wait.
        long wait = startMillis + decision - appClock.getAsLong();
        // A false result from the strategy is turned into an InterruptedException, which the
        // receive loop treats as an interrupt.
        if (wait > 0L && !waitStrategy.await(wait)) {
            throw new InterruptedException("RX window interrupted");
        }
        ContinuousAudioCapture.PcmWindow pcm = active.capturePaddedWindow(
                startMillis, decision, mode.slotMillis);
        return new Result(
                new CapturedWindow(mode, startMillis, pcm, stage),
                SystemClock.elapsedRealtime() - began, decision);
    }

    /** Synchronously stops and releases RX capture for transmit; undoes the suspension on failure. */
    String suspendForTransmit(long timeoutMillis) throws Exception {
        long began = SystemClock.elapsedRealtime();
        ContinuousAudioCapture active;
        synchronized (this) {
            suspended = true;
            active = capture;
            capture = null;
        }
        try {
            // Having no active capture counts as already released.
            boolean released = active == null || active.closeAndAwait(timeoutMillis);
            long elapsed = SystemClock.elapsedRealtime() - began;
            if (!released) throw new IOException(
                    "RX AudioRecord did not terminate within " + timeoutMillis + "ms");
            return "RX audio capture: fully released before TX in " + elapsed
                    + "ms (active=" + (active != null) + ")";
        } catch (Exception e) {
            synchronized (this) {
                suspended = false;
            }
            throw e;
        }
    }

    /**
     * Returns whether a suspension was actually ended; calling it while not suspended changes
     * nothing and returns false.
     */
    synchronized boolean resumeAfterTransmit() {
        if (!suspended) return false;
        suspended = false;
        return true;
    }

    synchronized void stop() { stopLocked(); }

    /**
     * Callers must hold the monitor; both call sites are synchronized.
     */
    private void stopLocked() {
        if (capture != null) {
            capture.close();
            capture = null;
        }
    }

    @Override
    public synchronized void close() {
        suspended = false;
        stopLocked();
    }
}
