/*
 * A background reader thread pulls 48 kHz mono 16-bit PCM from AudioRecord and stamps each read
 * with start and end times on the injected application clock. Those times come from the hardware
 * timestamp when one is available, and otherwise from the clock at read time minus the read's
 * duration. Each read is appended to a deque trimmed to roughly the newest 45 seconds. The window
 * methods wait on the shared lock until the newest chunk reaches the requested end (bounded by 2.5
 * s), then snapshot the deque and place each chunk's overlap at its time offset in a fresh zeroed
 * array. Call start before capturing; close or closeAndAwait stops the record and interrupts the
 * thread.
 */
package app.belleto.app;

import android.annotation.SuppressLint;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * Continuously drains Android AudioRecord into a bounded ring of timestamped chunks.
 * Callers copy an arbitrary [startMillis,endMillis) window out of this ring.
 * Missing samples are left as digital zeros so the window's timeline never slides.
 */
final class ContinuousAudioCapture implements AutoCloseable {
    /**
     * Every frame, sample and time conversion in this class divides or multiplies by this rate, so
     * one millisecond is 48 frames.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Retention is measured back from the newest chunk's end time, not from the wall clock.
     */
    private static final long BUFFER_MILLIS = 45_000L;

    /**
     * Called on the reader thread with each read's private copy, before that chunk becomes visible
     * to window copies.
     */
    interface SampleSink { void onSamples(short[] samples, int count, int sampleRate); }
    interface TimeSource { long nowMillis(); }

    /**
     * Immutable snapshot of the timeline counters, which accumulate over the whole life of the
     * capture object.
     */
    static final class CaptureHealth {
        final long timestampSuccesses;
        final long timestampFailures;
        final long discontinuityCount;
        final long discontinuityFrames;
        final double maxResidualMillis;

        CaptureHealth(long timestampSuccesses, long timestampFailures,
                      long discontinuityCount, long discontinuityFrames,
                      double maxResidualMillis) {
            this.timestampSuccesses = timestampSuccesses;
            this.timestampFailures = timestampFailures;
            this.discontinuityCount = discontinuityCount;
            this.discontinuityFrames = discontinuityFrames;
            this.maxResidualMillis = maxResidualMillis;
        }

        String summary() {
            return String.format(Locale.US,
                    "timeline=hardware:%d fallback:%d discontinuities:%d frames:%d maxResidual:%.2fms",
                    timestampSuccesses, timestampFailures, discontinuityCount,
                    discontinuityFrames, maxResidualMillis);
        }
    }

    static final class PcmWindow {
        final short[] samples;
        final int sampleRate;
        final String routedDevice;
        final long sampleCount;
        final long copiedSampleCount;
        final long missingSampleCount;
        final long intentionalPaddingSampleCount;
        final long discontinuityMissingSampleCount;
        final CaptureHealth captureHealth;
        final double rms;
        final double peak;

        PcmWindow(short[] samples, int sampleRate, String routedDevice,
                  long copiedSampleCount, long coveredSampleCount, CaptureHealth captureHealth) {
            this.samples = samples;
            this.sampleRate = sampleRate;
            this.routedDevice = routedDevice;
            // The derived counts split the array into copied, deliberately padded and gap samples:
            // with 48000 samples, 24000 covered and 20000 copied, missing is 28000, padding is
            // 24000 and gapMissing is 4000.
            this.sampleCount = samples == null ? 0 : samples.length;
            this.copiedSampleCount = Math.max(0, Math.min(sampleCount, copiedSampleCount));
            this.missingSampleCount = Math.max(0, sampleCount - this.copiedSampleCount);
            long covered = Math.max(0, Math.min(sampleCount, coveredSampleCount));
            this.intentionalPaddingSampleCount = Math.max(0, sampleCount - covered);
            this.discontinuityMissingSampleCount = Math.max(0,
                    missingSampleCount - intentionalPaddingSampleCount);
            this.captureHealth = captureHealth;
            long sumSquares = 0;
            int maxAbs = 0;
            if (samples != null) {
                for (short sample : samples) {
                    int value = sample;
                    int abs = Math.abs(value);
                    if (abs > maxAbs) maxAbs = abs;
                    sumSquares += (long) value * value;
                }
            }
            // Both levels are normalised to 16-bit full scale, so a constant sample value of 16384
            // gives rms 0.5 and peak 0.5.
            rms = sampleCount == 0 ? 0.0 : Math.sqrt((double) sumSquares / sampleCount) / 32768.0;
            peak = maxAbs / 32768.0;
        }

        String summary() {
            return String.format(Locale.US,
                    "RX capture: samples=%d copied=%d missing=%d intentionalPad=%d gapMissing=%d rms=%.4f peak=%.4f %s routed=%s",
                    sampleCount, copiedSampleCount, missingSampleCount,
                    intentionalPaddingSampleCount, discontinuityMissingSampleCount,
                    rms, peak, captureHealth == null ? "timeline=unknown" : captureHealth.summary(),
                    routedDevice);
        }
    }

    /**
     * One AudioRecord read, with start and end in application-clock nanoseconds and count equal to
     * samples.length.
     */
    private static final class Chunk {
        final long startNanos;
        final long endNanos;
        final short[] samples;
        final int count;
        Chunk(long startNanos, long endNanos, short[] samples, int count) {
            this.startNanos = startNanos;
            this.endNanos = endNanos;
            this.samples = samples;
            this.count = count;
        }
    }

    private final AudioDeviceInfo preferredDevice;
    private final int preferredDeviceId;
    private final TimeSource timeSource;
    private final SampleSink sampleSink;
    private final Object lock = new Object();
    private final ArrayDeque<Chunk> chunks = new ArrayDeque<>();
    private final AudioTimestampFrameMapper timestampFrameMapper = new AudioTimestampFrameMapper();
    /**
     * Written by both the caller (stop) and the reader thread, so reads on either side see the
     * latest value.
     */
    private volatile boolean running;
    private volatile android.media.AudioRecord activeRecord;
    private Thread thread;
    private Exception failure;
    private String routedDevice = "(unknown)";
    /**
     * Running total of delivered frames; it is never reset, so it keeps counting across a restart.
     */
    private long framesRead;
    private volatile long timestampSuccesses;
    private volatile long timestampFailures;
    private volatile long discontinuityCount;
    private volatile long discontinuityFrames;
    private volatile double maxTimestampResidualMillis;
    /**
     * Sentinel meaning no chunk has been timed yet, so the first chunk skips the gap check.
     */
    private long previousChunkEndNanos = Long.MIN_VALUE;
    private long previousTimestampFrame = -1;
    private long previousTimestampNanos = -1;

    ContinuousAudioCapture(AudioDeviceInfo preferredDevice,
                           TimeSource timeSource,
                           SampleSink sampleSink) {
        this.preferredDevice = preferredDevice;
        // A null device maps to -1, so matches(null) is true only for a capture built without a
        // preferred device.
        this.preferredDeviceId = preferredDevice == null ? -1 : preferredDevice.getId();
        this.timeSource = timeSource;
        this.sampleSink = sampleSink;
    }

    void start() {
        // A second call while the loop runs does nothing; once the loop has ended, a new thread
        // starts with the existing chunks and counters kept.
        if (running) return;
        running = true;
        thread = new Thread(this::readLoop, "continuous-audio-capture");
        thread.start();
    }

    boolean matches(AudioDeviceInfo device) {
        int id = device == null ? -1 : device.getId();
        return preferredDeviceId == id;
    }

    boolean isRunning() {
        return running && thread != null && thread.isAlive();
    }

    /**
     * Holds the exception only when the reader loop threw while running was still true; stops
     * requested through close leave it null.
     */
    Exception failure() { return failure; }

    PcmWindow captureWindow(long startMillis, long durationMillis)
            throws IOException, InterruptedException {
        long endMillis = startMillis + durationMillis;
        // Blocks up to 2.5 s for the buffer to reach endMillis and throws IOException if it does
        // not, or if the oldest chunk starts after startMillis.
        waitForCoverage(startMillis, endMillis, 2500L);
        CopyResult samples = copyWindowSamples(startMillis, endMillis);
        // The whole array counts as covered here, so no sample is treated as intentional padding
        // and every missing sample is reported as a gap.
        return new PcmWindow(samples.samples, SAMPLE_RATE, routedDevice,
                samples.copiedSamples, samples.samples.length, healthSnapshot());
    }

    /**
     * Captures a full output window while waiting only for the covered portion.
     * Only decodeDurationMillis are covered; any requested output beyond that
     * boundary is reported as intentional padding rather than captured data.
     */
    PcmWindow capturePaddedWindow(long startMillis,
                                  long decodeDurationMillis,
                                  long outputDurationMillis)
            throws IOException, InterruptedException {
        long decodeEndMillis = startMillis + decodeDurationMillis;
        waitForCoverage(startMillis, decodeEndMillis, 2500L);
        CopyResult samples = copyWindowSamples(startMillis, startMillis + outputDurationMillis);
        // For example, a 12640 ms decode span gives 606720 covered samples; with a 15000 ms output
        // (720000 samples), the last 113280 become intentional padding.
        long covered = Math.max(0, SAMPLE_RATE * decodeDurationMillis / 1000L);
        return new PcmWindow(samples.samples, SAMPLE_RATE, routedDevice,
                samples.copiedSamples, covered, healthSnapshot());
    }

    @Override
    public void close() {
        requestStop();
    }

    /** Stops AudioRecord and waits up to timeoutMillis for the reader thread to finish. */
    boolean closeAndAwait(long timeoutMillis) throws InterruptedException {
        requestStop();
        Thread current = thread;
        // When called from the reader thread itself, such as from a SampleSink, joining would
        // never return, so only the current state is reported.
        if (current == null || current == Thread.currentThread()) {
            return current == null || !current.isAlive();
        }
        current.join(Math.max(0, timeoutMillis));
        return !current.isAlive();
    }

    private void requestStop() {
        // Clearing running first makes the exception that stop() or the interrupt may cause in
        // readLoop count as a shutdown rather than a failure.
        running = false;
        android.media.AudioRecord record = activeRecord;
        if (record != null) {
            try {
                record.stop();
            } catch (RuntimeException ignored) {
                // stop() also unblocks a pending read().
            }
        }
        Thread current = thread;
        if (current != null) {
            current.interrupt();
        }
    }

    @SuppressLint("MissingPermission")
    private void readLoop() {
        android.media.AudioRecord record = null;
        try {
            // The minimum buffer size is in bytes; a non-positive value is an error code and
            // aborts before any record is built.
            int min = android.media.AudioRecord.getMinBufferSize(
                    SAMPLE_RATE, CHANNEL_IN, ENCODING);
            if (min <= 0) throw new IOException(
                    "AudioRecord.getMinBufferSize failed: " + min);
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_IN)
                    .setEncoding(ENCODING)
                    .build();
            record = buildAudioRecord(format, min);
            activeRecord = record;
            if (preferredDevice != null) record.setPreferredDevice(preferredDevice);
            if (!running) return;// close() won an early startup race.
            // min is in bytes and samples are two bytes each, so the read buffer holds min/2
            // samples, but never fewer than 1024.
            short[] buffer = new short[Math.max(1024, min / 2)];
            record.startRecording();
            while (running && !Thread.currentThread().isInterrupted()) {
                int read = record.read(buffer, 0, buffer.length);
                // Empty reads produce no chunk. A negative error code ends the loop with a
                // recorded failure; otherwise the loop ends only through running or an interrupt.
                if (read < 0) throw new IOException("AudioRecord.read failed: " + read);
                if (read == 0) continue;
                AudioDeviceInfo routedNow = record.getRoutedDevice();
                if (routedNow != null) routedDevice = AudioIoHarness.label(routedNow);
                // Frame positions are counted from the first read, so the end frame of each chunk
                // is the total delivered after this read.
                long deliveredStartFrame = framesRead;
                long deliveredEndFrame = framesRead + read;
                framesRead = deliveredEndFrame;
                long startNanos;
                long endNanos;
                AudioTimestamp timestamp = new AudioTimestamp();
                int method = record.getTimestamp(timestamp,
                        android.media.AudioTimestamp.TIMEBASE_MONOTONIC);
                if (method == android.media.AudioRecord.SUCCESS) {
                    timestampSuccesses++;
                    // The mapped value is taken as the session frame at timestamp.nanoTime; frames
                    // delivered after it extend the end time, so 960 extra frames add 20 ms.
                    long sessionFrame = timestampFrameMapper.map(
                            timestamp.framePosition, deliveredEndFrame);
                    long frameOffset = deliveredEndFrame - sessionFrame;
                    long hwEndNanos = timestamp.nanoTime + framesToNanos(frameOffset);
                    // The start time is derived backwards from the end using the number of frames
                    // actually read.
                    long hwStartNanos = hwEndNanos - framesToNanos(read);
                    // Map the monotonic hardware timestamps onto the injected
                    // application clock.
                    long appNowMillis = timeSource.nowMillis();
                    // The application time and System.nanoTime are sampled back to back so the
                    // mapper can translate monotonic hardware nanoseconds onto the application
                    // clock.
                    long systemNowNanos = System.nanoTime();
                    startNanos = AudioTimestampClockMapper.toAppTimeNanos(
                            appNowMillis, systemNowNanos, hwStartNanos);
                    endNanos = AudioTimestampClockMapper.toAppTimeNanos(
                            appNowMillis, systemNowNanos, hwEndNanos);
                    observeHardwareTimestamp(timestamp.framePosition, timestamp.nanoTime);
                } else {
                    timestampFailures++;
                    // Without a hardware timestamp, the read is assumed to end at the current
                    // application time.
                    endNanos = timeSource.nowMillis() * 1_000_000L;
                    startNanos = endNanos - framesToNanos(read);
                }
                if (previousChunkEndNanos != Long.MIN_VALUE) {
                    long gapNanos = startNanos - previousChunkEndNanos;
                    double gapMillis = gapNanos / 1_000_000.0;
                    maxTimestampResidualMillis = Math.max(maxTimestampResidualMillis,
                            Math.abs(gapMillis));
                    // Gaps are compared against SAMPLE_RATE/200 = 240 frames, or 5 ms. For
                    // example, a 3 ms gap (144 frames) is snapped shut, while an 8 ms gap (384
                    // frames) is counted and left in place. Negative gaps (overlaps) follow the
                    // same rule.
                    long gapFrames = Math.round(SAMPLE_RATE * gapNanos / 1_000_000_000.0);
                    if (Math.abs(gapFrames) > SAMPLE_RATE / 200) {
                        // Large jump: record it as a discontinuity; the copy stage
                        // leaves any resulting gap as zeros.
                        discontinuityCount++;
                        discontinuityFrames += Math.abs(gapFrames);
                    } else {
                        // Small residual: keep this chunk contiguous with the previous one.
                        startNanos = previousChunkEndNanos;
                        endNanos = startNanos + framesToNanos(read);
                    }
                }
                // The stored end is the possibly snapped value, so later gaps are measured against
                // the corrected timeline.
                previousChunkEndNanos = endNanos;
                // The buffer is reused by the next read, so both the sink and the chunk need their
                // own copy.
                short[] copy = Arrays.copyOf(buffer, read);
                if (sampleSink != null) sampleSink.onSamples(copy, read, SAMPLE_RATE);
                addChunk(new Chunk(startNanos, endNanos, copy, read));
            }
        } catch (Exception e) {
            if (running) failure = e;
        } finally {
            // The finally block runs on every exit path, so the record is always stopped and
            // released, and activeRecord no longer points at a released object.
            running = false;
            if (record != null) {
                try { record.stop(); } catch (RuntimeException ignored) { }
                record.release();
            }
            activeRecord = null;
            // This wakes any waitForCoverage caller so it sees running == false and stops waiting
            // early.
            synchronized (lock) { lock.notifyAll(); }
        }
    }

    /**
     * This compares how far the hardware frame position advanced with how far it should have
     * advanced for the elapsed time, with a threshold of 480 frames (10 ms). For example, 100 ms
     * should give 4800 frames; an advance of 5400 leaves a residual of 600 and counts as a
     * discontinuity. Backward frames or non-increasing times are not compared, but they still
     * become the new reference.
     */
    private void observeHardwareTimestamp(long frame, long nanoTime) {
        if (previousTimestampFrame >= 0
                && previousTimestampNanos > 0
                && frame >= previousTimestampFrame
                && nanoTime > previousTimestampNanos) {
            long frameDelta = frame - previousTimestampFrame;
            long nanoDelta = nanoTime - previousTimestampNanos;
            long expectedFrames = Math.round(SAMPLE_RATE * nanoDelta / 1_000_000_000.0);
            long residualFrames = frameDelta - expectedFrames;
            if (Math.abs(residualFrames) > SAMPLE_RATE / 100) {
                discontinuityCount++;
                discontinuityFrames += Math.abs(residualFrames);
            }
        }
        previousTimestampFrame = frame;
        previousTimestampNanos = nanoTime;
    }

    private long framesToNanos(long frames) {
        return Math.round(frames * 1_000_000_000.0 / SAMPLE_RATE);
    }

    /**
     * UNPROCESSED is tried first; if that build throws, the same format and buffer (four times the
     * minimum) are used with the DEFAULT source.
     */
    private static android.media.AudioRecord buildAudioRecord(AudioFormat format, int min) {
        try {
            return new android.media.AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(min * 4)
                    .build();
        } catch (RuntimeException ignored) {
            return new android.media.AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(min * 4)
                    .build();
        }
    }

    private void addChunk(Chunk chunk) {
        synchronized (lock) {
            chunks.addLast(chunk);
            // Old chunks are dropped only when they end more than 45 s before the newest chunk's
            // end, so a window older than that can no longer be covered.
            long cutoff = chunk.endNanos - BUFFER_MILLIS * 1_000_000L;
            while (!chunks.isEmpty() && chunks.peekFirst().endNanos < cutoff) {
                chunks.removeFirst();
            }
            // Wakes coverage waiters so they re-check the new end time.
            lock.notifyAll();
        }
    }

    private void waitForCoverage(long startMillis, long endMillis, long timeoutMillis)
            throws IOException, InterruptedException {
        // The deadline uses wall-clock time, and each wait is at most 100 ms, so a missed notify
        // delays a check by no more than 100 ms.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (running && coverageEndMillis() < endMillis) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                lock.wait(Math.min(remaining, 100));
            }
            long coverageStart = coverageStartMillis();
            long coverageEnd = coverageEndMillis();
            // The loop can also exit because capture stopped or time ran out, so coverage is
            // checked again here and a shortfall becomes an IOException with diagnostics.
            if (coverageEnd < endMillis) {
                throw new IOException("RX buffer is not caught up to the decode window"
                        + " (requiredEnd=" + endMillis
                        + " coverageEnd=" + coverageEnd
                        + " lag=" + (endMillis - coverageEnd) + "ms"
                        + " coverageStart=" + coverageStart
                        + " framesRead=" + framesRead
                        + " hwTimestamps=" + timestampSuccesses
                        + " fallbackTimestamps=" + timestampFailures + ")");
            }
            if (coverageStart > startMillis) {
                throw new IOException("RX buffer started after the decode window");
            }
        }
    }

    private CopyResult copyWindowSamples(long startMillis, long endMillis) {
        // The output length comes from the requested span, with at least one sample; for example,
        // 15000 ms gives 720000. Uncopied positions stay zero.
        int expected = (int) Math.max(1, SAMPLE_RATE * (endMillis - startMillis) / 1000L);
        short[] out = new short[expected];
        BitSet copied = new BitSet(expected);
        List<Chunk> snapshot;
        synchronized (lock) {
            // The deque is copied under the lock so the slow sample copy can run while the reader
            // keeps appending.
            snapshot = new ArrayList<>(chunks);
        }
        for (Chunk c : snapshot) {
            long overlapStart = Math.max(startMillis * 1_000_000L, c.startNanos);
            long overlapEnd = Math.min(endMillis * 1_000_000L, c.endNanos);
            if (overlapEnd <= overlapStart) continue;
            // Source and destination offsets are the overlap's distance from the chunk start and
            // window start, rounded to whole samples.
            int srcOffset = nanosToSamples(overlapStart - c.startNanos);
            int dstOffset = nanosToSamples(overlapStart - startMillis * 1_000_000L);
            // The copy length is bounded by what remains in the chunk, what remains in the output
            // and the overlap length, so rounding cannot overrun either array.
            int copy = Math.min(c.count - srcOffset,
                    Math.min(out.length - dstOffset,
                            nanosToSamples(overlapEnd - overlapStart)));
            if (srcOffset >= 0 && dstOffset >= 0 && copy > 0) {
                System.arraycopy(c.samples, srcOffset, out, dstOffset, copy);
                // The BitSet counts each output position once even when adjacent chunks overlap
                // after rounding.
                copied.set(dstOffset, Math.min(out.length, dstOffset + copy));
            }
        }
        return new CopyResult(out, copied.cardinality());
    }

    private int nanosToSamples(long nanos) {
        // Negative durations clamp to zero samples.
        return (int) Math.max(0, Math.round(SAMPLE_RATE * nanos / 1_000_000_000.0));
    }

    private long coverageStartMillis() {
        // An empty deque reports MAX_VALUE for the start and MIN_VALUE for the end, so any window
        // fails the coverage checks.
        return chunks.isEmpty() ? Long.MAX_VALUE : chunks.peekFirst().startNanos / 1_000_000L;
    }

    private long coverageEndMillis() {
        return chunks.isEmpty() ? Long.MIN_VALUE : chunks.peekLast().endNanos / 1_000_000L;
    }

    /**
     * This is synchronized on the instance, not on lock, so it does not wait for the reader thread
     * or for chunk access.
     */
    private synchronized CaptureHealth healthSnapshot() {
        return new CaptureHealth(timestampSuccesses, timestampFailures,
                discontinuityCount, discontinuityFrames, maxTimestampResidualMillis);
    }

    /**
     * The output array together with how many of its positions were filled from chunks.
     */
    private static final class CopyResult {
        final short[] samples;
        final int copiedSamples;
        CopyResult(short[] samples, int copiedSamples) {
            this.samples = samples;
            this.copiedSamples = copiedSamples;
        }
    }
}
