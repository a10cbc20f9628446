/*
 * Plays a 1500 Hz test carrier to the selected USB transmit device on a daemon worker thread, with
 * every wait bounded by one hard deadline read from the session clock. startCarrier starts the
 * worker, waits on startedLatch, then reads the volatile failure, verification and status fields.
 * close sets stopRequested and waits on stoppedLatch. writeSweepAudio pushes samples to an
 * AudioTrack and mirrors them to the receive path, and drainPlayback waits for the playback head
 * to reach a frame count.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SweepCarrierPlayer implements AutoCloseable {
    private static final int SAMPLE_RATE_HZ = 48000;
    // 2π × 1500 Hz
    private static final double ANGULAR_FREQUENCY = 9424.77796076938D;
    /**
     * Samples peak at a tenth of full scale, about ±3277.
     */
    private static final double PEAK = 0.1D;
    /**
     * 480 frames hold exactly 15 cycles of 1500 Hz, so the tone buffer ends on a whole cycle.
     */
    private static final int TONE_FRAMES = 480;       // 10 ms at 48 kHz
    private static final int STOP_RAMP_FRAMES = 2400; // 50 ms at 48 kHz
    private static final int CARRIER_BUFFER_MARGIN_FRAMES = 4096;
    private static final int MAX_CARRIER_BUFFER_FRAMES = SAMPLE_RATE_HZ / 5;
    private static final long HARD_DEADLINE_SAFETY_MILLIS = 250L;
    private static final long AUDIO_PROGRESS_POLL_MILLIS = 5L;

    public final SessionAdapter clock;
    public final long deadlineMillis;
    public final SweepReporter reporter;
    public final CountDownLatch startedLatch = new CountDownLatch(1);
    public final CountDownLatch stoppedLatch = new CountDownLatch(1);

    public AudioDeviceInfo audioDevice;
    public Thread carrierThread;
    public volatile boolean stopRequested;
    public volatile boolean carrierVerified;
    public volatile String carrierStatus = "";
    public volatile IOException failure;

    public SweepCarrierPlayer(SessionAdapter clock, long deadlineMillis, SweepReporter reporter) {
        this.clock = clock;
        this.deadlineMillis = deadlineMillis;
        this.reporter = reporter;
    }

    public static short[] buildRampedSweep(boolean up) {
        short[] samples = new short[STOP_RAMP_FRAMES];
        for (int frame = 0; frame < samples.length; frame++) {
            double t = (double) frame / (double) (samples.length - 1);
            // Raised-cosine gain: with t = frame / 2399, frame 0 gets 0 and the last frame gets 1
            // for an up ramp; a down ramp mirrors this from 1 to 0.
            double gain = 0.5D - 0.5D * Math.cos(Math.PI * t);
            if (!up) {
                gain = 1.0D - gain;
            }
            // Phase is computed from frame 0 exactly as in buildCarrierTone, with the same peak
            // scale, since Short.MAX_VALUE is 32767.
            int value = (int) Math.round(Math.sin(frame * ANGULAR_FREQUENCY / SAMPLE_RATE_HZ)
                    * gain * PEAK * 32767.0D);
            samples[frame] = (short) value;
        }
        return samples;
    }

    public static short[] buildCarrierTone() {
        short[] samples = new short[TONE_FRAMES];
        for (int frame = 0; frame < samples.length; frame++) {
            int value = (int) Math.round(Math.sin(frame * ANGULAR_FREQUENCY / SAMPLE_RATE_HZ)
                    * PEAK * Short.MAX_VALUE);
            samples[frame] = (short) value;
        }
        return samples;
    }

    public static void checkBufferFrames(int bufferFrames) {
        // Accepts 1 to 9600 frames (200 ms); anything else is reported through Log3.error.
        if (bufferFrames <= 0 || bufferFrames > MAX_CARRIER_BUFFER_FRAMES) {
            Log3.error("USB sweep audio buffer cannot meet the carrier stop deadline: "
                    + bufferFrames + " frames (maximum " + MAX_CARRIER_BUFFER_FRAMES + ").");
        }
    }

    public static int minBufferBytes(int minBufferSize) {
        if (minBufferSize <= 0) {
            Log3.error("Invalid sweep audio minimum buffer.");
            return 0;
        }
        // The size is raised to at least 4096, then divided by 4 rounding up, with the + 3 done in
        // long. For example, 3000 gives 1024 frames and 4096 bytes, and 10001 gives 2501 frames
        // and 10004 bytes.
        long bufferFrames = (Math.max(minBufferSize, CARRIER_BUFFER_MARGIN_FRAMES) + 3L) / 4L;
        if (bufferFrames > Integer.MAX_VALUE) {
            Log3.error("Sweep audio buffer is too large.");
            return 0;
        }
        int frames = (int) bufferFrames;
        checkBufferFrames(frames);
        return frames * 4;
    }

    public final String startCarrier() {
        try {
            // A second call while a worker thread exists only warns.
            if (carrierThread != null) {
                Log3.warn("Sweep carrier already started.");
                return null;
            }
            // The TX output the operator chose in the audio route selector.
            audioDevice = ((ReceiveHostAdapter) ((AppLogger) ((ContextBridge) clock.target).logger)
                    .receiveHost).activity.audioRoutes.getPreferredTxDevice();
            if (audioDevice == null) {
                Log3.error("No verified USB transmit audio path is selected.");
                return null;
            }

            carrierThread = new Thread(new IndexedRunnable(4, this), "swr-sweep-carrier");
            carrierThread.setDaemon(true);
            carrierThread.start();
            awaitLatch(startedLatch, "Sweep carrier did not start before the point deadline.");
            IOException error = this.failure;
            if (error != null) {
                throw error;
            }
            if (!carrierVerified) {
                Log3.error("Sweep carrier did not verify transmit start.");
                return null;
            }
            return carrierStatus;
        } catch (Throwable error) {
            // rethrow lets checked exceptions such as the IOException above leave this method
            // unchanged, although it declares none.
            throw rethrow(error);
        }
    }

    public final long writeSweepAudio(AudioTrack trackHandle, short[] samples) {
        short[] duplicated = SpotUtils.duplicateSamples(samples);
        int written = 0;
        while (written < duplicated.length) {
            if (!beforeHardDeadline()) {
                Log3.error("Sweep carrier reached its hard deadline.");
                return 0L;
            }
            // Mode 0 is AudioTrack.WRITE_BLOCKING. The loop still resumes from written until the
            // whole duplicated buffer is accepted, checking the deadline before each write.
            int progress = trackHandle.write(duplicated, written, duplicated.length - written, 0);
            // Zero or an AudioTrack error code ends the write, and the method returns 0.
            if (progress <= 0) {
                Log3.error("Sweep carrier audio write failed: " + progress);
                return 0L;
            }
            written += progress;
        }
        int acceptedFrames = samples.length;
        // The same hand-off as received audio (ReceiveHostAdapter.onAudio -> the waterfall's feed).
        ((ReceiveHostAdapter) ((AppLogger) ((ContextBridge) clock.target).logger).receiveHost)
                .onAudio(samples, 0, acceptedFrames);
        // The count returned is the length of the samples given, not of the duplicated buffer.
        return samples.length;
    }

    @Override
    public void close() throws IOException {
        try {
            if (carrierThread == null) {
                return;
            }
            stopRequested = true;
            awaitLatch(stoppedLatch, "Sweep carrier did not stop before the point deadline.");
            IOException error = this.failure;
            if (error != null) {
                throw error;
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag that the interrupted latch wait cleared.
            Thread.currentThread().interrupt();
            Log3.errorWithCause("Sweep carrier cleanup was interrupted.", error);
        } catch (Exception error) {
            // The IOException raised from failure propagates; any other exception is only logged.
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            Log3.errorWithCause("Sweep carrier cleanup failed.", error);
        }
    }

    public final boolean beforeHardDeadline() {
        return clock.currentTime() < deadlineMillis;
    }

    public final void awaitLatch(CountDownLatch latch, String message) throws InterruptedException {
        // Waits only for the time left before the deadline: with the deadline at 10000 and the
        // clock at 9800, it waits at most 200 ms. A timeout or a passed deadline sets
        // stopRequested and returns normally.
        long remaining = deadlineMillis - clock.currentTime();
        if (remaining <= 0L || !latch.await(remaining, TimeUnit.MILLISECONDS)) {
            stopRequested = true;
            Log3.error(message);
        }
    }

    public final void drainPlayback(long targetFrame, AudioTrack trackHandle) throws InterruptedException {
        long startedAt = clock.currentTime();
        // The head position is an int read as unsigned, so a count past Integer.MAX_VALUE does not
        // turn negative.
        long initialHead = Integer.toUnsignedLong(trackHandle.getPlaybackHeadPosition());
        long graceDeadline = startedAt > Long.MAX_VALUE - HARD_DEADLINE_SAFETY_MILLIS
                ? Long.MAX_VALUE
                : startedAt + HARD_DEADLINE_SAFETY_MILLIS;
        // Draining ends at the earlier of 250 ms after the start and the hard deadline: started at
        // 1000 with a deadline of 1100, it stops at 1100. The guard above keeps the 250 ms
        // addition from overflowing.
        long drainDeadline = Math.min(deadlineMillis, graceDeadline);
        long previousHead = initialHead;

        while (previousHead < targetFrame) {
            if (clock.currentTime() >= drainDeadline) {
                StringBuilder message = new StringBuilder();
                message.append("SWR_SWEEP|event=AUDIO_DRAIN_TIMEOUT|");

                message.append("targetFrames=").append(targetFrame);
                message.append("|initialHead=").append(initialHead);
                message.append("|finalHead=").append(previousHead);
                message.append("|remainingFrames=").append(targetFrame - previousHead);
                message.append("|elapsedMs=").append(clock.currentTime() - startedAt);
                message.append("|hardDeadlineReached=").append(!beforeHardDeadline());
                logEvent(message.toString());
                Log3.error("Sweep carrier stop ramp did not drain in time.");
                return;
            }

            // Polls the playback head every 5 ms until it reaches targetFrame.
            Thread.sleep(AUDIO_PROGRESS_POLL_MILLIS);
            previousHead = Integer.toUnsignedLong(trackHandle.getPlaybackHeadPosition());
        }
    }

    public final void logEvent(String message) {
        // Swallowing these keeps a logging failure from escaping the drain timeout path.
        try {
            ((AppLogger) ((ContextBridge) clock.target).logger).log(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostic logging failures are ignored.
        }
    }

    /**
     * Throws the given throwable as it is, through an unchecked type parameter; the return type
     * only lets callers write throw rethrow(error).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
