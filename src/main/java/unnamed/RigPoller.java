package unnamed;

import android.media.AudioDeviceInfo;

import java.io.IOException;

/**
 * The receive capture: owns the AudioRecorder for the selected USB audio device and reopens it
 * when the route changes. Transmit suspends it (the USB audio path belongs to TX then). Fields are
 * read and written under this object's lock.
 */
public final class RigPoller implements AutoCloseable {
    public final ReferenceHolder config;
    public final MainActivityTask2 sampleSink;
    public final int channelCount;
    public AudioRecorder recorder;
    /** Bumped whenever a new recorder is opened, so readers can tell a route change. */
    public long routeGeneration;
    /** Set while a local transmission owns the USB audio path; capture waits. */
    public boolean suspendedForTransmit;
    /** Set when the recorder was closed to hand the device to TX. */
    public boolean releasedForTx;
    public AudioTimeline timeline;
    /** Holds the receive path until a window's decision point (ReceiveHostAdapter.captureRxWindow). */
    public final RxGate rxGate = new RxGate();
    /** Start (host clock) of the receive window being read, or -1 while none is. */
    public long windowStart = -1L;

    public RigPoller(ReferenceHolder config, MainActivityTask2 sampleSink, int channelCount) {
        this.config = config;
        this.sampleSink = sampleSink;
        this.channelCount = channelCount;
    }

    /**
     * The recorder for device, reusing the running one when it records the same device. A new
     * recorder starts a new route generation.
     */
    public synchronized AudioRecorder openCapture(AudioDeviceInfo device) {
        int deviceId = device == null ? -1 : device.getId();
        AudioRecorder current = recorder;
        if (current != null && current.running && current.failure == null && current.deviceId == deviceId) {
            return current;
        }
        if (current != null) {
            current.close();
        }
        AudioRecorder opened = new AudioRecorder(device, config, sampleSink, channelCount);
        recorder = opened;
        releasedForTx = false;
        routeGeneration++;
        opened.start();
        return opened;
    }

    /**
     * Reads durationMs of audio from startMs (UTC) on device. The recorder waits a short while for
     * the window to be captured and reports lag as an IOException; that wait is repeated until
     * timeoutMs has passed. Samples that were not captured count as dropped.
     */
    public AudioBlock readBlock(AudioDeviceInfo device, long startMs, long durationMs, long timeoutMs)
            throws IOException, InterruptedException {
        AudioSample sample = readSample(device, startMs, durationMs, timeoutMs);
        return new AudioBlock(sample.samples, sample.missing);
    }

    /** The same read as readBlock, handing back the whole captured sample. */
    public AudioSample readSample(AudioDeviceInfo device, long startMs, long durationMs, long timeoutMs)
            throws IOException, InterruptedException {
        long deadline = TimeSource.nowMillis() + timeoutMs;
        while (true) {
            AudioRecorder current;
            synchronized (this) {
                // While a local transmission owns the USB audio path, capture waits for it to end
                // instead of reopening the device.
                while (suspendedForTransmit) {
                    long remaining = deadline - TimeSource.nowMillis();
                    if (remaining <= 0L) {
                        throw new IOException("RX capture is released for TX");
                    }
                    wait(remaining);
                }
                current = openCapture(device);
            }
            AudioSample sample;
            try {
                sample = current.readWindow(startMs, durationMs, durationMs);
            } catch (Exception lag) {
                if (!(lag instanceof IOException) || TimeSource.nowMillis() >= deadline) {
                    throw lag;
                }
                continue;
            }
            if (sample == null) {
                throw new IOException("RX capture window is longer than its data window");
            }
            return sample;
        }
    }

    /** A receive window starting at windowStart is being read from the recorder. */
    public synchronized void beginWindow(long windowStart) {
        this.windowStart = windowStart;
    }

    /** The window read is over, whether it succeeded or not. */
    public synchronized void endWindow() {
        windowStart = -1L;
    }

    /** Stops recording but keeps the recorder, so the next openCapture starts a fresh one. */
    public synchronized void stopCapture() {
        if (recorder != null) {
            recorder.stopCapture();
        }
    }

    public synchronized void stop() {
        stopCapture();
    }

    /** Whether receive audio is being captured now: a running recorder, not released for TX. */
    public synchronized RxAudioState state() {
        AudioRecorder current = recorder;
        return new RxAudioState(current != null && current.running && current.failure == null && !releasedForTx);
    }

    /** Frees the device for a transmission; capture resumes when TX clears suspendedForTransmit. */
    public synchronized void releaseForTransmit() {
        suspendedForTransmit = true;
        releasedForTx = true;
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
    }

    /** The transmission is over: capture may reopen the device (openCapture clears releasedForTx). */
    public synchronized void resumeAfterTransmit() {
        suspendedForTransmit = false;
        notifyAll();
    }

    /**
     * Receive audio resumes on a fresh recorder (after Tune, whose audio took the device): the
     * running recorder stops, a suspension for TX ends, and the next read reopens the device.
     */
    public synchronized void restart() {
        stopCapture();
        suspendedForTransmit = false;
        notifyAll();
    }

    /** One line on the receive capture: the device, whether it records, and why not. */
    public synchronized String describe() {
        AudioRecorder current = recorder;
        if (current == null) {
            return releasedForTx ? "RX capture released for TX" : "RX capture not open";
        }
        StringBuilder text = new StringBuilder("RX capture ").append(current.deviceLabel)
                .append(current.running ? " recording" : " stopped");
        if (current.failure != null) {
            text.append(" failed: ").append(current.failure.getMessage());
        }
        if (suspendedForTransmit) {
            text.append(" (suspended for TX)");
        }
        return text.append(" route=").append(routeGeneration).toString();
    }

    /** The receive loop ends for good: the recorder is released like close(). */
    public void shutdown() {
        close();
    }

    @Override
    public synchronized void close() {
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
        timeline = null;
    }
}
