/*
 * Captures 48 kHz 16-bit audio from an Android AudioRecord on a reader thread, mixes it to mono,
 * and places each 10 ms buffer on the boot-time nanosecond clock so that windows given in UTC
 * milliseconds can be cut out later. start opens the recorder and launches readLoop. readLoop
 * appends SampleBlocks to a 60-second ring in segments and feeds the same samples to sampleSink.
 * readWindow maps a UTC window through a CaptureMapping offset, waits in awaitCoverage for the
 * ring to reach the window's end, and copies the overlapping blocks in collectSamples. Each start
 * bumps mappingVersion, so a reader holding an older mapping gets an InterruptedException and must
 * retry.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioRecorder implements AutoCloseable {
  private static final int SAMPLE_RATE = 48_000;
  /**
   * Two or more selects stereo capture, which is mixed to mono on read; any other value captures
   * mono.
   */
  public final int channelMode;
  public final AudioDeviceInfo preferredDevice;
  /**
   * -1 when no preferred device is given.
   */
  public final int deviceId;
  public final ReferenceHolder config;
  public final MainActivityTask2 sampleSink;
  /**
   * Monitor that guards segments; awaitCoverage waits on it, and appendChunk and readLoop's exit
   * notify it.
   */
  public final Object lock = new Object();
  /**
   * Blocks in increasing time order, oldest first, on the boot-time nanosecond timeline;
   * appendChunk keeps them non-overlapping and within 60 seconds of the newest end.
   */
  public final ArrayDeque<SampleBlock> segments = new ArrayDeque<>();
  public final MonotonicClock clock = new MonotonicClock();
  /**
   * Incremented by each start; a CaptureMapping records the value it saw, and ensureMappingCurrent
   * rejects the mapping once the two differ.
   */
  public final AtomicLong mappingVersion = new AtomicLong();
  /**
   * readLoop keeps reading only while running is true and activeRecord is still the record it was
   * started with.
   */
  public volatile AudioRecord activeRecord;
  public volatile boolean running;
  /**
   * Set when readLoop dies from an error and cleared by the next start.
   */
  public volatile RuntimeException failure;
  public volatile String deviceLabel = "(unknown)";
  public long lastMonotonic = Long.MIN_VALUE;
  /**
   * Frame position and time of the previous hardware timestamp used by trackDrift; both are -1
   * until the first one.
   */
  public long lastFrameIndex = -1L;
  public long lastCaptureNanos = -1L;
  /** End of the last buffer placed on the timeline; MIN_VALUE until the first one. */
  public long lastBufferEndNs = Long.MIN_VALUE;
  public Thread readerThread;
  /**
   * Counts every frame read and is never reset, so it spans restarts.
   */
  public long totalFrames;
  public long timestampHits;
  public long timestampMisses;
  /**
   * Number of timestamp pairs whose frame advance differed from the elapsed time by more than 480
   * frames, and the sum of those differences in frames.
   */
  public long driftCount;
  public long driftSum;
  public double driftRatio;
  /** Buffers whose start was moved to their own timestamp rather than snapped, and their frames. */
  public long resyncCount;
  public long resyncFrames;
  /** The largest gap or overlap between consecutive buffers, in milliseconds. */
  public double maxJitterMs;

  /**
   * Runs a stop or release call and returns its failure, wrapped by wrapError, instead of
   * throwing, so the cleanup in start and readLoop goes on; null means the call succeeded.
   */
  public static RuntimeException runReleaseSafely(Runnable runnable) {
    try {
      runnable.run();
      return null;
    } catch (RuntimeException | LinkageError error) {
      return wrapError("AudioRecord release failed", error);
    }
  }

  /**
   * A RuntimeException passes through unchanged. Any other throwable becomes an
   * IllegalStateException whose message is the prefix plus the cause's message, or the cause's
   * class name when that message is null or blank.
   */
  public static RuntimeException wrapError(String prefix, Throwable error) {
    if (error instanceof RuntimeException runtimeException) return runtimeException;
    String message = error.getMessage();
    if (message == null || message.trim().isEmpty()) message = error.getClass().getSimpleName();
    return new IllegalStateException(prefix + ": " + message, error);
  }

  public AudioRecorder(AudioDeviceInfo device, ReferenceHolder config, MainActivityTask2 sink, int channelCount) {
    this.channelMode = channelCount;
    this.preferredDevice = device;
    deviceId = device == null ? -1 : device.getId();
    this.config = config;
    this.sampleSink = sink;
  }

  /**
   * Rounds to the nearest nanosecond at 48,000 frames per second, so 480 frames give 10,000,000
   * ns.
   */
  public static long framesToNanos(long frames) {
    return Math.round((double) frames * 1_000_000_000.0d / SAMPLE_RATE);
  }

  /**
   * Inverse of framesToNanos, rounded, with negative durations clamped to 0 frames; 10,000,000 ns
   * give 480 frames.
   */
  public static int nanosToFrames(long nanos) {
    return (int) Math.max(0L, Math.round(nanos * SAMPLE_RATE / 1_000_000_000.0d));
  }

  /**
   * Prefers the UNPROCESSED source and tries once more with DEFAULT if building throws; the buffer
   * size allows four bytes per frame.
   */
  public static AudioRecord createAudioRecord(AudioFormat format, int bufferFrames) {
    try {
      return new AudioRecord.Builder()
          .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
          .setAudioFormat(format)
          .setBufferSizeInBytes(bufferFrames * 4)
          .build();
    } catch (RuntimeException error) {
      return new AudioRecord.Builder()
          .setAudioSource(MediaRecorder.AudioSource.DEFAULT)
          .setAudioFormat(format)
          .setBufferSizeInBytes(bufferFrames * 4)
          .build();
    }
  }

  /**
   * Synchronized on this, the monitor readLoop holds while it updates these counters, so the
   * values all come from between two buffers.
   */
  public synchronized TimelineStats snapshot() {
    // The timeline reports resyncs as its discontinuities and the largest jitter as its maximum
    // residual; nothing writes driftRatio, so it cannot stand for that.
    return new TimelineStats(
        timestampHits,
        timestampMisses,
        resyncCount,
        resyncFrames,
        maxJitterMs);
  }

  /**
   * Compares how far the hardware frame position moved with the number of frames the elapsed time
   * should hold, and counts any difference over 480 frames (10 ms). Example: frame 0 at 0 s, then
   * frame 48,000 at 1.02 s, expects 48,960 frames, so delta is -960; driftCount grows by one and
   * driftSum by 960. When there is no earlier timestamp, or the frame or the time went backwards,
   * the pair is only stored as the new reference.
   */
  public void trackDrift(long frameIndex, long monotonicNanos) {
    if (lastFrameIndex >= 0L && lastCaptureNanos > 0L && frameIndex >= lastFrameIndex && monotonicNanos > lastCaptureNanos) {
      long delta = frameIndex - lastFrameIndex - Math.round((monotonicNanos - lastCaptureNanos) * SAMPLE_RATE / 1_000_000_000.0d);
      if (Math.abs(delta) > SAMPLE_RATE / 100L) {
        driftCount++;
        driftSum += Math.abs(delta);
      }
    }
    lastFrameIndex = frameIndex;
    lastCaptureNanos = monotonicNanos;
  }

  public void appendChunk(SampleBlock block) {
    synchronized (lock) {
      // A block that starts before the newest stored block ends means the timeline went back, so
      // all stored blocks are dropped rather than kept out of order.
      if (!segments.isEmpty() && block.startNanos < segments.peekLast().endNanos) segments.clear();
      segments.addLast(block);
      // Keeps 60 seconds; with the newest block ending at 100 s, blocks ending before 40 s are
      // removed.
      long keepAfter = block.endNanos - 60_000_000_000L;
      while (!segments.isEmpty() && segments.peekFirst().endNanos < keepAfter) segments.removeFirst();
      // Wakes awaitCoverage waiters so they recheck the new end of coverage.
      lock.notifyAll();
    }
  }

  /**
   * Opens the AudioRecord (16-bit PCM at 48 kHz, mono or stereo as channelMode asks) on the
   * preferred device and starts the reader thread, which places every buffer on the timeline.
   * Does nothing while already running; an AudioRecord that cannot be opened throws.
   */
  public synchronized void start() {
    if (running) return;
    int channelMask = channelMode >= 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    AudioFormat format = new AudioFormat.Builder()
        .setSampleRate(SAMPLE_RATE)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setChannelMask(channelMask)
        .build();
    int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
    // At least half a second of buffering, so a late reader thread loses nothing.
    int bufferFrames = Math.max(SAMPLE_RATE / 2, minBytes > 0 ? minBytes / 2 : 0);
    AudioRecord record = createAudioRecord(format, bufferFrames);
    // A record that failed to initialize is released before the throw, so it is not left open.
    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      runReleaseSafely(record::release);
      throw new IllegalStateException("AudioRecord could not be initialized");
    }
    if (preferredDevice != null) record.setPreferredDevice(preferredDevice);
    try {
      record.startRecording();
    } catch (RuntimeException error) {
      runReleaseSafely(record::release);
      throw wrapError("AudioRecord start failed", error);
    }
    // The label names the device the system actually routed to and falls back to the requested
    // one; it stays unchanged when neither is known.
    AudioDeviceInfo routed = record.getRoutedDevice();
    AudioDeviceInfo shown = routed != null ? routed : preferredDevice;
    if (shown != null) deviceLabel = shown.getProductName() + " #" + shown.getId();
    failure = null;
    // Both fields are set before the thread starts, because readLoop exits at once if either of
    // them does not match.
    activeRecord = record;
    running = true;
    // A new recorder starts a new timeline, so windows mapped before it must be read again.
    mappingVersion.incrementAndGet();
    Thread thread = new Thread(() -> readLoop(record), "rx-audio-capture");
    thread.setPriority(Thread.MAX_PRIORITY);
    readerThread = thread;
    thread.start();
  }

  /**
   * Reads 10 ms buffers until stopped. Each buffer is placed right after the previous one unless
   * the hardware timestamp (boot-time clock, the same base as the UTC mapping) says it is more
   * than 10 ms away, in which case it is resynced to the timestamp. Stereo is mixed down to mono.
   */
  private void readLoop(AudioRecord record) {
    int channels = channelMode >= 2 ? 2 : 1;
    int framesPerRead = SAMPLE_RATE / 100;
    short[] buffer = new short[framesPerRead * channels];
    android.media.AudioTimestamp timestamp = new android.media.AudioTimestamp();
    long recordFrames = 0L;
    try {
      while (running && activeRecord == record) {
        int read = record.read(buffer, 0, buffer.length);
        if (read < 0) throw new IllegalStateException("AudioRecord read failed: " + read);
        int frames = read / channels;
        // A read that returns no frames is skipped before any clock work.
        if (frames == 0) continue;
        // Taken right after read returns, so it approximates the end of the buffer just read; it
        // is used only when no hardware timestamp is available.
        long nowNs = SystemClock.elapsedRealtimeNanos();
        short[] mono = new short[frames];
        for (int i = 0; i < frames; i++) {
          // Stereo frames are averaged; left 1000 and right -200 give 400. The sum is an int, so
          // it cannot overflow before the halving.
          mono[i] = channels == 1 ? buffer[i] : (short) ((buffer[2 * i] + buffer[2 * i + 1]) / 2);
        }
        // Position of this buffer's first frame, counted from this recorder's start, on the same
        // scale as the hardware frame position.
        long firstFrame = recordFrames;
        recordFrames += frames;
        totalFrames += frames;
        long measuredStart;
        // Holding this monitor keeps the counters and timeline fields consistent with what
        // snapshot reads.
        synchronized (this) {
          if (record.getTimestamp(timestamp, android.media.AudioTimestamp.TIMEBASE_BOOTTIME) == AudioRecord.SUCCESS) {
            timestampHits++;
            // Extrapolates from the timestamped frame to this buffer's first frame; timestamp
            // frame 10,000 at time T and first frame 10,480 give T plus 10 ms.
            measuredStart = timestamp.nanoTime + framesToNanos(firstFrame - timestamp.framePosition);
            trackDrift(timestamp.framePosition, timestamp.nanoTime);
          } else {
            timestampMisses++;
            // Without a timestamp, the buffer is assumed to have ended when read returned, so a
            // 480-frame buffer starts 10 ms before nowNs.
            measuredStart = nowNs - framesToNanos(frames);
          }
          long start;
          if (lastBufferEndNs == Long.MIN_VALUE) {
            start = measuredStart;
          } else {
            double jitterMs = Math.abs(measuredStart - lastBufferEndNs) / 1_000_000.0d;
            maxJitterMs = Math.max(maxJitterMs, jitterMs);
            // Example: a previous end at 1.000 s and a measured start at 1.012 s give 12 ms of
            // jitter, so the buffer resyncs. A start at 1.004 s gives 4 ms, so the buffer snaps to
            // 1.000 s and consecutive blocks stay contiguous.
            if (jitterMs > 10.0d) {
              resyncCount++;
              resyncFrames += frames;
              start = measuredStart;
            } else {
              start = lastBufferEndNs;
            }
          }
          // The start is passed through clock.advance, and the stored end is that result plus the
          // buffer's own duration.
          start = clock.advance(start, start);
          lastMonotonic = start;
          lastBufferEndNs = start + framesToNanos(frames);
        }
        // appendChunk and the sink run after the monitor is released, using the start and end this
        // thread just set.
        appendChunk(new SampleBlock(frames, lastMonotonic, lastBufferEndNs, mono));
        sampleSink.feedAudio(mono, frames);
      }
    } catch (RuntimeException | LinkageError error) {
      // Any failure ends the loop and is kept in failure instead of escaping the thread.
      failure = wrapError("RX audio capture failed", error);
    } finally {
      synchronized (this) {
        // Clears the shared state only if no later start has installed a different record, so an
        // old thread that is still stopping cannot shut down a new capture.
        if (activeRecord == record) {
          running = false;
          activeRecord = null;
        }
      }
      runReleaseSafely(record::stop);
      runReleaseSafely(record::release);
      // Wakes awaitCoverage waiters so they see that running is false and stop waiting.
      synchronized (lock) {
        lock.notifyAll();
      }
    }
  }

  /**
   * Sets running to false, stops the record so a blocked read returns, and interrupts the reader;
   * readLoop's finally then releases the record and clears activeRecord. This method does not wait
   * for the thread to finish.
   */
  public void stopCapture() {
    running = false;
    AudioRecord active = activeRecord;
    if (active != null) {
      try { active.stop(); } catch (RuntimeException | LinkageError ignored) {}
    }
    Thread thread = readerThread;
    if (thread != null) thread.interrupt();
  }

  /**
   * Returns dataMs of audio starting at utcStartMs, after waiting up to BLOCK_WAIT_MS for capture
   * to reach utcStartMs plus durationMs; durationMs must not exceed dataMs. The samples run at 48
   * per millisecond, are zero where nothing was captured, and have a bit set for each captured
   * sample. It returns null for a bad duration or window, and throws InterruptedException when the
   * recorder restarted and the call should be repeated.
   */
  public AudioSample readWindow(long utcStartMs, long durationMs, long dataMs) throws InterruptedException {
    if (durationMs > dataMs) {
      Log3.log("Covered RX duration exceeds output duration.");
      return null;
    }
    // Holds the UTC end, in milliseconds, of the part that must be covered, or 0 when that window
    // is invalid.
    long startNanos = windowEndNanos(utcStartMs, durationMs);
    long dataNanos = windowEndNanos(utcStartMs, dataMs);
    if (dataNanos == 0L) return null;
    CaptureMapping mapping = captureMapping();
    awaitCoverage(startNanos, AudioRecorder.BLOCK_WAIT_MS, mapping);
    PinnedDxccTable pinned = collectSamples(
        utcStartMs,
        dataNanos,
        mapping);
    // Example: durationMs of 12,640 gives 606,720 samples.
    long durationSamples = Math.max(0L, 48_000L * durationMs / 1_000L);
    AudioSample capture = new AudioSample(
        (short[]) pinned.pinned,
        deviceLabel,
        pinned.maxKeyLength,
        durationSamples,
        (long[]) pinned.extra,
        snapshot());
    // A restart while the samples were being copied invalidates them, so this check comes after
    // the result is built.
    ensureMappingCurrent(mapping);
    return capture;
  }

  /**
   * Waits in slices of at most 100 ms until the newest block ends at or after requiredEndMs on the
   * boot-time clock, the capture stops, or timeoutMs passes, and rechecks the mapping on each
   * round. It returns once coverage is reached; otherwise it throws an IOException that reports
   * the lag, e.g. lag=300ms when the newest block ends 300 ms short.
   */
  public void awaitCoverage(long requiredEndMs, long timeoutMs, CaptureMapping mapping) throws InterruptedException {
    // UTC milliseconds minus the mapping offset give boot-time nanoseconds; the exact methods
    // throw ArithmeticException instead of wrapping around.
    long endNanos = Math.subtractExact(Math.multiplyExact(requiredEndMs, 1_000_000L), mapping.offsetNanos);
    long deadlineMs = TimeSource.nowMillis() + timeoutMs;
    synchronized (lock) {
      while (running && (segments.isEmpty() ? Long.MIN_VALUE : segments.peekLast().endNanos) < endNanos) {
        ensureMappingCurrent(mapping);
        long remaining = deadlineMs - TimeSource.nowMillis();
        if (remaining <= 0L) break;
        lock.wait(Math.min(remaining, 100L));
      }
      ensureMappingCurrent(mapping);
      long firstCovered = segments.isEmpty() ? Long.MAX_VALUE : segments.peekFirst().startNanos;
      long lastCovered = segments.isEmpty() ? Long.MIN_VALUE : segments.peekLast().endNanos;
      if (lastCovered >= endNanos) return;
      // With no blocks at all, the missing time is taken as Long.MAX_VALUE nanoseconds.
      long missingNanos = lastCovered == Long.MIN_VALUE ? Long.MAX_VALUE : endNanos - lastCovered;
      // IOException is thrown without being declared, as callers only declare InterruptedException
      throw sneakyThrow(new IOException("RX buffer is not caught up to the decode window"
          + " (requiredEnd=" + requiredEndMs
          + " coverageEndMonotonicMs=" + monotonicNanosToMs(lastCovered)
          + " lag=" + ceilDivToMilliseconds(missingNanos)
          + "ms coverageStartMonotonicMs=" + monotonicNanosToMs(firstCovered)
          + " framesRead=" + totalFrames
          + " hwTimestamps=" + timestampHits
          + " fallbackTimestamps=" + timestampMisses + ")"));
    }
  }

  /**
   * Floors to milliseconds, so -1 ns gives -1 ms, but passes the MIN_VALUE and MAX_VALUE sentinels
   * through unchanged, so an empty ring still shows as such.
   */
  private static long monotonicNanosToMs(long nanos) {
    return nanos != Long.MIN_VALUE && nanos != Long.MAX_VALUE ? Math.floorDiv(nanos, 1_000_000L) : nanos;
  }

  /**
   * Rounds up to whole milliseconds: 1 ns and 1,000,000 ns both give 1, 1,000,001 ns gives 2, and
   * zero or a negative value gives 0.
   */
  private static long ceilDivToMilliseconds(long nanos) {
    if (nanos <= 0L) return 0L;
    return 1L + Math.floorDiv(nanos - 1L, 1_000_000L);
  }

  /**
   * Returns the window's end in UTC milliseconds, not nanoseconds, or 0 on failure. The duration
   * must be 1 to 60,000 ms, the span that segments keeps, and both the start and the end must
   * still fit in a long once scaled to nanoseconds, which the later conversions rely on.
   */
  public static long windowEndNanos(long startMs, long durationMs) {
    if (durationMs <= 0L || durationMs > 60_000L) {
      Log3.log("RX window duration is outside the capture buffer.");
      return 0L;
    }
    try {
      long endMs = Math.addExact(startMs, durationMs);
      // The products are discarded; these calls exist only so that an overflow throws.
      Math.multiplyExact(startMs, 1_000_000L);
      Math.multiplyExact(endMs, 1_000_000L);
      return endMs;
    } catch (ArithmeticException error) {
      Log3.logError("RX window timestamp overflowed.", error);
      return 0L;
    }
  }

  /**
   * Builds the offset from the boot-time clock to UTC: offsetNanos is UTC in nanoseconds minus
   * elapsedRealtimeNanos taken together, so a boot-time value plus the offset gives UTC. The
   * version is read before the clock, so a start that happens in between is caught by the final
   * check.
   */
  public CaptureMapping captureMapping() throws InterruptedException {
    long selectedVersion = mappingVersion.get();
    // The process-wide UTC clock, which picks the best time source for an elapsed-realtime reading.
    RuntimeServiceHub utcClock = ClockController.processClock;
    long elapsedNanos;
    long utcMs;
    // Both readings are taken while holding the clock object's monitor, so no other holder of that
    // monitor runs between them.
    synchronized (utcClock) {
      elapsedNanos = SystemClock.elapsedRealtimeNanos();
      utcMs = utcClock.pickBestTimeSource(elapsedNanos, System.currentTimeMillis()).utcMillis;
    }
    CaptureMapping mapping = new CaptureMapping(selectedVersion, Math.subtractExact(Math.multiplyExact(utcMs, 1_000_000L), elapsedNanos));
    ensureMappingCurrent(mapping);
    return mapping;
  }

  /**
   * An InterruptedException here is a signal to retry after a restart, not a thread interrupt.
   */
  public void ensureMappingCurrent(CaptureMapping mapping) throws InterruptedException {
    if (mapping.version != mappingVersion.get()) throw new InterruptedException("RX UTC mapping changed; retry buffered window");
  }

  /**
   * The slice bounds arrive in UTC milliseconds. The output holds 48 samples per millisecond, and
   * at least one. The block list is copied under lock and scanned outside it; each block's overlap
   * with the slice is copied to its offset and the matching bits are set. Example: a 15,000 ms
   * slice gives 720,000 samples, and a block starting 2 ms after the slice start lands at sample
   * 96.
   */
  public PinnedDxccTable collectSamples(long sliceStartNanos, long sliceEndNanos, CaptureMapping mapping) throws InterruptedException {
    int samples = (int) Math.max(1L, (sliceEndNanos - sliceStartNanos) * 48_000L / 1_000L);
    short[] samplesArray = new short[samples];
    BitSet valid = new BitSet(samples);
    ArrayList<SampleBlock> snapshot;
    synchronized (lock) {
      ensureMappingCurrent(mapping);
      snapshot = new ArrayList<>(segments);
    }
    long monotonicStart = Math.subtractExact(Math.multiplyExact(sliceStartNanos, 1_000_000L), mapping.offsetNanos);
    long monotonicEnd = Math.subtractExact(Math.multiplyExact(sliceEndNanos, 1_000_000L), mapping.offsetNanos);
    for (SampleBlock chunk : snapshot) {
      long overlapStart = Math.max(monotonicStart, chunk.startNanos);
      long overlapEnd = Math.min(monotonicEnd, chunk.endNanos);
      if (overlapEnd <= overlapStart) continue;
      int sourceOffset = nanosToFrames(overlapStart - chunk.startNanos);
      int destinationOffset = nanosToFrames(overlapStart - monotonicStart);
      // count is limited by the frames left in the block, the room left in the output and the
      // length of the overlap, so the copy stays within both arrays.
      int count = Math.min(chunk.frameCount - sourceOffset, Math.min(samples - destinationOffset, nanosToFrames(overlapEnd - overlapStart)));
      if (sourceOffset < 0 || destinationOffset < 0 || count <= 0) continue;
      System.arraycopy(chunk.samples, sourceOffset, samplesArray, destinationOffset, count);
      valid.set(destinationOffset, Math.min(samples, destinationOffset + count));
    }
    long[] bits = valid.toLongArray();
    // toLongArray drops trailing zero words, so the array is padded to one long per 64 samples;
    // 720,000 samples give 11,250 longs.
    bits = Arrays.copyOf(bits, (samples + 63) / 64);
    ensureMappingCurrent(mapping);
    // The middle value is the number of samples that were filled.
    return new PinnedDxccTable(samplesArray, valid.cardinality(), bits);
  }

  @Override public void close() {
    stopCapture();
  }

  /**
   * How long readWindow waits for capture to reach the required end.
   */
  private static final long BLOCK_WAIT_MS = 2_500L;

  /**
   * Throws a checked exception through methods that do not declare it; the cast to T is unchecked,
   * so the exception is thrown as it is. The RuntimeException return type only lets callers write
   * throw before the call.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
