/*
 * Opens microphone and speaker streams on a chosen Android audio device, either to measure input
 * level or to play a PCM waveform so that it sounds within a fixed window of the elapsed-realtime
 * clock. Capture reads 16-bit mono at 48 kHz for a given number of seconds and reduces it to an
 * RMS and a peak value. Playback cuts the PCM to the part of the window still ahead and scales it
 * to a target peak. It feeds silence to warm up the output, runs an optional start action, then
 * writes the signal in blocks until the stop time. It checks the routed output throughout and can
 * swap in a replacement waveform mid-stream. Callers supply cancellation, sample taps and
 * replacements through small callback interfaces, and every playback returns a PlaybackResult
 * whose summary line carries timing and level telemetry.
 */
package app.belleto.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static-only holder; the private constructor prevents instances, so every entry point is a static
 * method called on the caller's own thread.
 */
final class AudioIoHarness {
    /**
     * Capture rate for captureLevel and the default rate recorded by the two-argument
     * PlaybackResult constructor; playback itself uses the rate passed to playPcmAt.
     */
    static final int SAMPLE_RATE = 48_000;

    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Size of each signal write after the start time; at 48 kHz this is 48000 * 100 / 1000 = 4800
     * frames per block.
     */
    private static final int TX_WRITE_BLOCK_MILLIS = 100;
    /**
     * Size of each silent prewarm write; at 48 kHz, 960 frames.
     */
    private static final int TX_PREWARM_BLOCK_MILLIS = 20;
    /**
     * Prewarm writing stops at least this long before the start time, giving the queued silence
     * time to play out before the signal begins.
     */
    private static final int TX_PREWARM_DRAIN_LEAD_MILLIS = 500;

    private AudioIoHarness() {
    }

    /**
     * Returns every non-null input device that AudioManager reports; an absent service or a null
     * array gives an empty, mutable list instead of null.
     */
    static List<AudioDeviceInfo> inputs(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return new ArrayList<>();
        AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        List<AudioDeviceInfo> result = new ArrayList<>();
        if (devices == null) return result;
        for (AudioDeviceInfo device : devices) {
            if (device != null) result.add(device);
        }
        return result;
    }

    /**
     * Same as inputs but for output devices, with the same empty-list fallback.
     */
    static List<AudioDeviceInfo> outputs(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return new ArrayList<>();
        AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        List<AudioDeviceInfo> result = new ArrayList<>();
        if (devices == null) return result;
        for (AudioDeviceInfo device : devices) {
            if (device != null) result.add(device);
        }
        return result;
    }

    /**
     * Builds "id type product" for logs and results, for example "3 USB headset " followed by the
     * product name; typeName covers only a few types and prints others as "type N".
     */
    static String label(AudioDeviceInfo device) {
        CharSequence productName = device.getProductName();
        return device.getId() + " " + typeName(device.getType()) + " " + productName;
    }

    /**
     * Outcome of one captureLevel run, with rms and peak as fractions of full scale (0.0 to 1.0).
     */
    static final class CaptureResult {
        final long samples;
        final double rms;
        final double peak;
        final String routedDevice;

        CaptureResult(long samples, double rms, double peak, String routedDevice) {
            this.samples = samples;
            this.rms = rms;
            this.peak = peak;
            this.routedDevice = routedDevice;
        }

        /**
         * Formats with Locale.US so the decimal separator is always a dot, whatever the device
         * locale.
         */
        String summary() {
            return String.format(Locale.US, "RX capture: samples=%d rms=%.4f peak=%.4f routed=%s", samples, rms, peak, routedDevice);
        }
    }

    /**
     * Outcome of one playPcmAt call; samples counts complete frames written, or 0 for runs
     * canceled or skipped before the signal.
     */
    static final class PlaybackResult {
        final int samples;
        final String routedDevice;
        final boolean routedToPreferredDevice;
        final int sampleRate;
        final double rms;
        final double peak;
        final String channelText;
        final String temporaryTelemetry;

        /**
         * Used for early exits: it records the routed text as given, marks the route as preferred,
         * and uses the default rate with zero levels.
         */
        PlaybackResult(int samples, String routedDevice) {
            this(samples, routedDevice, true, SAMPLE_RATE, 0.0, 0.0, "stereo", "");
        }

        PlaybackResult(
            int samples,
            String routedDevice,
            boolean routedToPreferredDevice,
            int sampleRate,
            double rms,
            double peak
        ) {
            this(
                samples,
                routedDevice,
                routedToPreferredDevice,
                sampleRate,
                rms,
                peak,
                "stereo",
                ""
            );
        }

        PlaybackResult(
            int samples,
            String routedDevice,
            boolean routedToPreferredDevice,
            int sampleRate,
            double rms,
            double peak,
            String channelText
        ) {
            this(
                samples,
                routedDevice,
                routedToPreferredDevice,
                sampleRate,
                rms,
                peak,
                channelText,
                ""
            );
        }

        PlaybackResult(
            int samples,
            String routedDevice,
            boolean routedToPreferredDevice,
            int sampleRate,
            double rms,
            double peak,
            String channelText,
            String temporaryTelemetry
        ) {
            this.samples = samples;
            this.routedDevice = routedDevice;
            this.routedToPreferredDevice = routedToPreferredDevice;
            this.sampleRate = sampleRate;
            this.rms = rms;
            this.peak = peak;
            this.channelText = channelText;
            // A null telemetry string is stored as empty so summary can call isEmpty without a
            // null check.
            this.temporaryTelemetry = temporaryTelemetry == null ? "" : temporaryTelemetry;
        }

        /**
         * One line of fixed fields, plus an optional second line of telemetry.
         */
        String summary() {
            String summary = String.format(
                Locale.US,
                "TX audio: samples=%d rate=%d mode=%s rms=%.4f peak=%.4f volume=max routed=%s preferred=%s",
                samples,
                sampleRate,
                channelText,
                rms,
                peak,
                routedDevice,
                routedToPreferredDevice ? "yes" : "no"
            );
            // The telemetry goes on its own line only when there is some, so short results stay
            // single-line.
            return temporaryTelemetry.isEmpty() ? summary : summary + "\n" + temporaryTelemetry;
        }
    }

    /**
     * Receives each block of signal just after it is written, as mono samples with frame-based
     * offset and count; exceptions it throws are swallowed by notifyPcmTap.
     */
    interface PcmTap {
        void onSamples(short[] samples, int offset, int count, int sampleRate);
    }

    /**
     * Runs once shortly before the signal starts; its returned text appears as "start=" in the
     * result, and any exception it throws aborts playback as an IOException.
     */
    interface StartAction {
        String run() throws Exception;
    }

    /**
     * Polled between sleeps and writes; returning true cancels waiting, prewarm and writing at the
     * next check.
     */
    interface StopCondition {
        boolean shouldStop();
    }

    /**
     * A new mono waveform to switch to during playback, with a callback that runs after its first
     * block is written.
     */
    static final class PcmReplacement {
        final short[] samples;
        final Runnable onApplied;

        PcmReplacement(short[] samples, Runnable onApplied) {
            this.samples = samples;
            this.onApplied = onApplied;
        }
    }

    /**
     * Polled once per write block; a returned replacement is consumed whether or not it ends up
     * being applied.
     */
    interface PcmReplacementSource {
        PcmReplacement takeReplacement();
    }

    /**
     * Records for the given number of seconds and returns level statistics; a zero or negative
     * seconds value ends the loop before any read, giving zero samples and an rms of 0.0.
     */
    static CaptureResult captureLevel(AudioDeviceInfo preferredDevice, int seconds) throws IOException {
        // Negative results are platform error codes, so they are turned into an IOException before
        // a buffer is sized from them.
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING);
        if (minSize <= 0) throw new IOException("AudioRecord.getMinBufferSize failed: " + minSize);
        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(CHANNEL_IN)
            .setEncoding(ENCODING)
            .build();
        AudioRecord record = buildAudioRecord(format, minSize);
        if (preferredDevice != null) record.setPreferredDevice(preferredDevice);

        // The minimum size is in bytes and each 16-bit sample is two bytes, so this buffer holds
        // one minimum buffer's worth of samples.
        short[] buffer = new short[minSize / 2];
        long samples = 0;
        long sumSquares = 0;
        int peak = 0;
        String routedDevice = "(unknown)";
        try {
            record.startRecording();
            // The deadline uses wall-clock time; the last blocking read can finish a little after
            // it.
            long deadline = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < deadline) {
                int read = record.read(buffer, 0, buffer.length);
                // Zero or error results are skipped, and the loop keeps reading until the
                // deadline.
                if (read <= 0) continue;
                // The routed device is read again after each good read, so the reported label is
                // the last device seen, or "(unknown)" if none was ever reported.
                AudioDeviceInfo routed = record.getRoutedDevice();
                if (routed != null) routedDevice = label(routed);
                for (int i = 0; i < read; i++) {
                    int value = buffer[i];
                    int abs = Math.abs(value);
                    peak = Math.max(peak, abs);
                    // Widened to long before squaring; each square is at most 32768^2 =
                    // 1073741824, so the sum overflows only after about 8.6 billion samples.
                    sumSquares += (long) value * value;
                    samples++;
                }
            }
        } finally {
            // Stop and release run even when startRecording or read throws, so the recorder is
            // never left open.
            record.stop();
            record.release();
        }

        // Normalized by 32768, so a constant full-negative signal (-32768) gives rms 1.0; for
        // example, samples of 16384 and -16384 give sqrt(16384^2) / 32768 = 0.5.
        double rms = samples == 0 ? 0.0 : Math.sqrt((double) sumSquares / samples) / 32768.0;
        double peakFraction = peak / 32768.0;
        return new CaptureResult(samples, rms, peakFraction, routedDevice);
    }

    /**
     * Prefers the UNPROCESSED source, and builds again with DEFAULT when the builder rejects it
     * with a runtime exception; the buffer is four times the minimum.
     */
    private static AudioRecord buildAudioRecord(AudioFormat format, int minSize) {
        try {
            return new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                .setAudioFormat(format)
                .setBufferSizeInBytes(minSize * (int) 4)
                .build();
        } catch (RuntimeException unsupported) {
            return new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                .setAudioFormat(format)
                .setBufferSizeInBytes(minSize * (int) 4)
                .build();
        }
    }

    /**
     * Convenience overload with no stop condition, tap or replacement source.
     */
    static PlaybackResult playPcmAt(
        AudioDeviceInfo preferredDevice,
        short[] pcm,
        int sampleRate,
        double peakFraction,
        long transmitStartSkewMillis,
        long startElapsedRealtimeMillis,
        long stopElapsedRealtimeMillis,
        long actionLeadMillis,
        StartAction startAction
    ) throws IOException {
        return playPcmAt(
            preferredDevice,
            pcm,
            sampleRate,
            peakFraction,
            transmitStartSkewMillis,
            startElapsedRealtimeMillis,
            stopElapsedRealtimeMillis,
            actionLeadMillis,
            startAction,
            null,
            null
        );
    }

    /**
     * Convenience overload with a stop condition but no tap or replacement source.
     */
    static PlaybackResult playPcmAt(
        AudioDeviceInfo preferredDevice,
        short[] pcm,
        int sampleRate,
        double peakFraction,
        long transmitStartSkewMillis,
        long startElapsedRealtimeMillis,
        long stopElapsedRealtimeMillis,
        long actionLeadMillis,
        StartAction startAction,
        StopCondition stopCondition
    ) throws IOException {
        return playPcmAt(
            preferredDevice,
            pcm,
            sampleRate,
            peakFraction,
            transmitStartSkewMillis,
            startElapsedRealtimeMillis,
            stopElapsedRealtimeMillis,
            actionLeadMillis,
            startAction,
            stopCondition,
            null
        );
    }

    /**
     * Convenience overload with a tap but no replacement source.
     */
    static PlaybackResult playPcmAt(
        AudioDeviceInfo preferredDevice,
        short[] pcm,
        int sampleRate,
        double peakFraction,
        long transmitStartSkewMillis,
        long startElapsedRealtimeMillis,
        long stopElapsedRealtimeMillis,
        long actionLeadMillis,
        StartAction startAction,
        StopCondition stopCondition,
        PcmTap tap
    ) throws IOException {
        return playPcmAt(
            preferredDevice,
            pcm,
            sampleRate,
            peakFraction,
            transmitStartSkewMillis,
            startElapsedRealtimeMillis,
            stopElapsedRealtimeMillis,
            actionLeadMillis,
            startAction,
            stopCondition,
            tap,
            null
        );
    }

    /**
     * Plays pcm (mono, 16-bit) so that it starts at startElapsedRealtimeMillis and ends no later
     * than stopElapsedRealtimeMillis, both on the SystemClock.elapsedRealtime clock.
     * transmitStartSkewMillis skips that much of the waveform's start, and peakFraction sets the
     * target peak. actionLeadMillis is how far ahead of the start the startAction runs.
     * Cancellation, a lost route, or an elapsed window end playback early; write failures and
     * start-action failures throw IOException.
     */
    static PlaybackResult playPcmAt(
        AudioDeviceInfo preferredDevice,
        short[] pcm,
        int sampleRate,
        double peakFraction,
        long transmitStartSkewMillis,
        long startElapsedRealtimeMillis,
        long stopElapsedRealtimeMillis,
        long actionLeadMillis,
        StartAction startAction,
        StopCondition stopCondition,
        PcmTap tap,
        PcmReplacementSource replacementSource
    ) throws IOException {
        // Rejects input that cannot produce any audio before the system track is built.
        if (sampleRate <= 0 || pcm == null || pcm.length == 0) throw new IOException("Empty TX PCM");
        long setupStartElapsedMillis = SystemClock.elapsedRealtime();
        int channelOut = AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelOut, ENCODING);
        if (minSize <= 0) throw new IOException("AudioTrack.getMinBufferSize failed: " + minSize);

        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setChannelMask(channelOut)
            .setEncoding(ENCODING)
            .build();
        // A streaming stereo track with a buffer of four times the minimum, and never under 4096
        // bytes.
        AudioTrack track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(format)
            .setBufferSizeInBytes(Math.max(minSize * 4, 4096))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
        // The preferred device is only requested on an initialized track; the && chain skips
        // setPreferredDevice when the track failed to open or no device was given.
        boolean trackOpened = track.getState() == AudioTrack.STATE_INITIALIZED;
        boolean preferredRouteAccepted = trackOpened
            && preferredDevice != null
            && track.setPreferredDevice(preferredDevice);
        // A non-empty string from the policy means the setup is unusable, so the track is released
        // and the message, plus the device label when there is one, is thrown.
        String setupProblem = TxAudioSetupPolicy.problem(
            trackOpened,
            preferredDevice != null,
            preferredRouteAccepted
        );
        if (!setupProblem.isEmpty()) {
            track.release();
            throw new IOException(setupProblem + (preferredDevice == null ? "" : " " + label(preferredDevice)));
        }

        // The track gain is set to its maximum, so the output level is governed by the normalized
        // PCM, which the summary reports as volume=max.
        track.setVolume(AudioTrack.getMaxVolume());
        int written = 0;
        // These locals are filled in step by step and all go into the final result's channelText;
        // the ones set to -1 stay -1 if that step never runs.
        short[] txPcm = pcm;
        PcmLevel txLevel = new PcmLevel(0.0, 0.0);
        String txChannelMode = "stereo-duplicate";
        String txDeliveryMode = "stream";
        long writeElapsedMillis = 0;
        String temporaryTelemetry = "";
        int prewarmFrames = 0;
        long prewarmElapsedMillis = 0;
        long prewarmDrainHeadFrames = -1;
        int prewarmUnderruns = -1;
        int firstWriteFrames = 0;
        long firstWriteElapsedMillis = 0;
        long actualStartElapsedMillis = 0;
        long playElapsedMillis = 0;
        long setupElapsedMillis = 0;
        String startActionStatus = "";
        int waveformSwapCount = 0;
        Runnable pendingWaveformSwapAction = null;
        // The route state is keyed by the device id, or by null when no device is preferred.
        Integer preferredDeviceId = preferredDevice == null ? null : preferredDevice.getId();
        TxAudioRouteState routeState = new TxAudioRouteState(preferredDeviceId);
        TemporaryTxTelemetry.Audio temporaryAudio = new TemporaryTxTelemetry.Audio();
        // Runs on the main looper whenever the system reroutes the track; it does nothing before
        // playback starts or without a preferred device, and otherwise pauses and flushes the
        // track when observe reports a route other than the preferred one.
        AudioRouting.OnRoutingChangedListener routingListener = router -> {
            if (!routeState.isPlaybackStarted() || preferredDevice == null) {
                return;
            }
            AudioDeviceInfo current = track.getRoutedDevice();
            boolean preferredOutput = routeState.observe(
                current == null ? null : current.getId(),
                current == null ? "(unrouted)" : label(current)
            );
            if (!preferredOutput) stopPlaybackImmediately(track);
        };
        // The listener is removed in the finally block, so it cannot fire on a released track.
        track.addOnRoutingChangedListener(
            routingListener,
            new Handler(Looper.getMainLooper())
        );
        try {
            setupElapsedMillis = Math.max(0, SystemClock.elapsedRealtime() - setupStartElapsedMillis);
            // Returning here still runs the finally block, which pauses, flushes, stops and
            // releases the track.
            if (shouldStop(stopCondition)) {
                return new PlaybackResult(0, "(canceled before audio)");
            }
            long nowAfterPrepareElapsedMillis = SystemClock.elapsedRealtime();
            // Lateness is added to the skip: with start 10000, now 10300 and a requested skew of
            // 0, effectiveSkew is 300 ms, so the first 300 ms of the waveform are dropped to keep
            // it aligned with the clock.
            long effectiveSkew = transmitStartSkewMillis + Math.max(0, nowAfterPrepareElapsedMillis - startElapsedRealtimeMillis);
            // Time left in the window from whichever is later, now or the start; for example, stop
            // 25000 and start 10000 with now 10300 gives 14700 ms.
            long effectiveStop = Math.max(
                0,
                stopElapsedRealtimeMillis - Math.max(nowAfterPrepareElapsedMillis, startElapsedRealtimeMillis)
            );
            // Both counts are computed in long and clamped to the PCM before narrowing to int; for
            // example, 48000 Hz with a 300 ms skew gives 14400 skipped samples.
            int skewSamples = (int) Math.min(pcm.length, Math.max(0, sampleRate * effectiveSkew / 1000));
            // At 48000 Hz, 14700 ms allows 705600 samples, capped by what remains after the skip;
            // zero means the window is already over.
            int maxSamples = (int) Math.min(pcm.length - skewSamples, Math.max(0, sampleRate * effectiveStop / 1000));
            if (maxSamples <= 0) {
                return new PlaybackResult(0, "(not played: window already elapsed)");
            }
            // Copies only the playable slice and scales it, so later writes and taps index from 0
            // rather than from skewSamples.
            txPcm = normalizedWindow(pcm, skewSamples, maxSamples, peakFraction);
            txLevel = pcmLevel(txPcm, 0, txPcm.length);
            // The mono signal is expanded to stereo for the track, while taps still receive the
            // mono txPcm.
            short[] txStereoPcm = TxPcmChannels.duplicateMonoToStereo(txPcm);
            long playbackStartElapsedMillis = SystemClock.elapsedRealtime();
            // The track is started before any data is written; the silent prewarm then feeds it,
            // so the output path is running before the signal arrives.
            track.play();
            // Marked started before the first observe, so the routing listener and the checks
            // below apply from this point on.
            routeState.playbackStarted();
            AudioDeviceInfo premarkedRouteDevice = track.getRoutedDevice();
            boolean premarkedPreferredRoute = routeState.observe(
                premarkedRouteDevice == null ? null : premarkedRouteDevice.getId(),
                premarkedRouteDevice == null ? "(unrouted)" : label(premarkedRouteDevice)
            );
            routeState.currentLabel();
            // If the track is not on the preferred output right after play, the queued audio is
            // dropped at once; after this, routeEverLost is the signal that makes the loops below
            // end.
            if (!premarkedPreferredRoute) stopPlaybackImmediately(track);
            observeTemporaryTxAudio(
                temporaryAudio,
                track,
                TxPcmChannels.completeFramesForElements(written),
                routedDeviceId(track),
                true
            );

            // Feed silence until shortly before the start so the output path is already running.
            long prewarmStartElapsedMillis = SystemClock.elapsedRealtime();
            // One prewarm block is at least one frame, even at very low sample rates where the 20
            // ms product rounds down to 0.
            int prewarmBlockFrames = Math.max(
                1,
                sampleRate * TX_PREWARM_BLOCK_MILLIS / 1000
            );
            short[] prewarmSilence = new short[TxPcmChannels.framesToElements(prewarmBlockFrames)];
            long nextPrewarmWriteAtMillis = prewarmStartElapsedMillis;
            // Prewarm ends at whichever is earlier, the start-action time or 500 ms before the
            // start: with start 10000 and a lead of 200 it ends at min(9800, 9500) = 9500, and
            // with a lead of 800 at 9200.
            long prewarmTargetElapsedMillis = Math.min(
                startElapsedRealtimeMillis - Math.max(0, actionLeadMillis),
                startElapsedRealtimeMillis - TX_PREWARM_DRAIN_LEAD_MILLIS
            );
            // Writes are paced by time, one block per block duration, so the silence queued in the
            // track stays small and drains before the start.
            while (
                SystemClock.elapsedRealtime() < prewarmTargetElapsedMillis &&
                    !shouldStop(stopCondition) &&
                    !routeState.routeEverLost()
            ) {
                // Never sleeps past the prewarm target, and the time is checked again after the
                // sleep, because the stop condition or the target may have been reached while
                // sleeping.
                long writeAtElapsedMillis = Math.min(nextPrewarmWriteAtMillis, prewarmTargetElapsedMillis);
                sleepUntilElapsed(writeAtElapsedMillis, stopCondition);
                if (SystemClock.elapsedRealtime() >= prewarmTargetElapsedMillis || shouldStop(stopCondition)) break;

                int prewarmWritten = track.write(
                    prewarmSilence,
                    0,
                    prewarmSilence.length,
                    AudioTrack.WRITE_BLOCKING
                );
                // Error codes and zero-length writes are both fatal here, since a track that
                // accepts no silence would not accept the signal either.
                if (isAudioTrackWriteError(prewarmWritten)) {
                    throw new IOException("AudioTrack prewarm write failed: " + prewarmWritten);
                }
                if (prewarmWritten <= 0) {
                    throw new IOException("AudioTrack prewarm wrote no samples.");
                }
                int prewarmWrittenFrames = TxPcmChannels.completeFramesForElements(prewarmWritten);
                prewarmFrames += prewarmWrittenFrames;
                // The next write time moves forward by the block's play time, at least 1 ms; 960
                // frames at 48000 Hz advance it by 20 ms.
                long prewarmFrameDurationMillis = 1000L * prewarmWrittenFrames / sampleRate;
                nextPrewarmWriteAtMillis += Math.max(1, prewarmFrameDurationMillis);
                AudioDeviceInfo prewarmRoutedDevice = track.getRoutedDevice();
                boolean prewarmPreferredRoute = routeState.observe(
                    prewarmRoutedDevice == null ? null : prewarmRoutedDevice.getId(),
                    prewarmRoutedDevice == null ? "(unrouted)" : label(prewarmRoutedDevice)
                );
                routeState.currentLabel();
                if (!prewarmPreferredRoute) stopPlaybackImmediately(track);
                observeTemporaryTxAudio(
                    temporaryAudio,
                    track,
                    prewarmFrames,
                    routedDeviceId(track),
                    false
                );
            }

            prewarmElapsedMillis = SystemClock.elapsedRealtime() - prewarmStartElapsedMillis;
            // Copied to a local so the lambda captures a variable that is effectively final.
            TxAudioRouteState waitRouteState = routeState;
            // Waits until the track has played all the queued silence, or until the action time, a
            // lost route or cancellation, so the signal does not queue behind old silence.
            waitForPlaybackDrainUntil(
                track,
                prewarmFrames,
                startElapsedRealtimeMillis - Math.max(0, actionLeadMillis),
                () -> waitRouteState.routeEverLost() || shouldStop(stopCondition)
            );
            // Both readings are only for telemetry and fall back to -1 when the track refuses the
            // query.
            prewarmDrainHeadFrames = playbackHeadFrames(track);
            prewarmUnderruns = audioTrackUnderruns(track);
            observeTemporaryTxAudio(
                temporaryAudio,
                track,
                prewarmFrames,
                routedDeviceId(track),
                true
            );

            long actionElapsedMillis = 0;
            // The start action fires at start minus lead; cancellation or thread interruption at
            // that point returns without running it.
            if (startAction != null) {
                sleepUntilElapsed(startElapsedRealtimeMillis - Math.max(0, actionLeadMillis), stopCondition);
                if (shouldStop(stopCondition) || Thread.currentThread().isInterrupted()) {
                    return new PlaybackResult(0, "(canceled before PTT)");
                }
                long actionStartElapsedMillis = SystemClock.elapsedRealtime();
                try {
                    // Its returned text is kept for the summary, where a null or empty result is
                    // shown as "ok".
                    startActionStatus = startAction.run();
                } catch (Exception e) {
                    throw new IOException("TX start action failed: " + e.getMessage(), e);
                }
                actionElapsedMillis = SystemClock.elapsedRealtime() - actionStartElapsedMillis;
            }
            // After the action, waits for the exact start time; a canceled or interrupted wait
            // returns before any signal is written.
            sleepUntilElapsed(startElapsedRealtimeMillis, stopCondition);
            if (shouldStop(stopCondition) || Thread.currentThread().isInterrupted()) {
                return new PlaybackResult(0, "(canceled before waveform)");
            }
            actualStartElapsedMillis = SystemClock.elapsedRealtime();
            // Block size in frames, at least one; a waveform shorter than one block is written in
            // a single first write.
            int writeBlockFrames = Math.max(1, sampleRate * TX_WRITE_BLOCK_MILLIS / 1000);
            int writeBlockSamples = Math.min(
                txStereoPcm.length,
                TxPcmChannels.framesToElements(writeBlockFrames)
            );
            // The first signal write is separate from the loop so its size and duration can be
            // timed and reported on their own.
            long firstWriteStartElapsedMillis = SystemClock.elapsedRealtime();
            int firstWrite = track.write(
                txStereoPcm,
                0,
                writeBlockSamples,
                AudioTrack.WRITE_BLOCKING
            );
            firstWriteElapsedMillis = SystemClock.elapsedRealtime() - firstWriteStartElapsedMillis;
            if (isAudioTrackWriteError(firstWrite)) {
                throw new IOException("AudioTrack first write after play failed: " + firstWrite);
            }
            // A first write of zero elements is fatal, because no later write could recover the
            // start timing.
            if (firstWrite > 0) {
                written = firstWrite;
                firstWriteFrames = TxPcmChannels.completeFramesForElements(firstWrite);
                // The tap gets mono samples starting at frame 0, with the count taken from the
                // stereo elements the track accepted.
                notifyPcmTap(tap, txPcm, 0, firstWriteFrames, sampleRate);
                observeTemporaryTxAudio(
                    temporaryAudio,
                    track,
                    prewarmFrames + firstWriteFrames,
                    routedDeviceId(track),
                    true
                );
            } else {
                throw new IOException("AudioTrack first write after play wrote no samples.");
            }
            // Writes continue until all of the signal is out, the stop time passes, the caller
            // cancels or the preferred route is lost.
            while (
                written < txStereoPcm.length &&
                    SystemClock.elapsedRealtime() < stopElapsedRealtimeMillis &&
                    !shouldStop(stopCondition) &&
                    !routeState.routeEverLost()
            ) {
                PcmReplacement replacement =
                    replacementSource == null ? null : replacementSource.takeReplacement();
                // A replacement with no samples is dropped without changing the current waveform.
                if (replacement != null && replacement.samples != null && replacement.samples.length > 0) {
                    long appliedAtElapsedMillis = SystemClock.elapsedRealtime();
                    // The window is recomputed for the moment of the swap, so the new waveform is
                    // cut to match the same start and stop times as the original.
                    TxPcmReplacementWindow replacementWindow = TxPcmReplacementWindow.at(
                        replacement.samples.length,
                        sampleRate,
                        transmitStartSkewMillis,
                        startElapsedRealtimeMillis,
                        stopElapsedRealtimeMillis,
                        appliedAtElapsedMillis
                    );
                    // When the computed window is empty, the replacement is discarded and the
                    // current waveform keeps playing.
                    if (replacementWindow.sampleCount > 0) {
                        // Pause and flush drop the audio still queued from the old waveform before
                        // the new one is written.
                        stopPlaybackImmediately(track);
                        txPcm = normalizedWindow(
                            replacement.samples,
                            replacementWindow.startSample,
                            replacementWindow.sampleCount,
                            peakFraction
                        );
                        txLevel = pcmLevel(txPcm, 0, txPcm.length);
                        txStereoPcm = TxPcmChannels.duplicateMonoToStereo(txPcm);
                        // The write position and the prewarm count restart at zero, so frame
                        // counts passed to telemetry and to the drain wait refer only to the new
                        // waveform.
                        written = 0;
                        prewarmFrames = 0;
                        effectiveSkew = replacementWindow.skipMillis;
                        effectiveStop = replacementWindow.durationMillis;
                        // The replacement's callback is held back until its first block has
                        // actually been written.
                        pendingWaveformSwapAction = replacement.onApplied;
                        // The track was paused by the flush above, so it is started again and the
                        // route is checked as it was at the first start.
                        track.play();
                        routeState.playbackStarted();
                        AudioDeviceInfo premarkedReplacementRoute = track.getRoutedDevice();
                        boolean premarkedReplacementPreferredRoute = routeState.observe(
                            premarkedReplacementRoute == null
                                ? null
                                : premarkedReplacementRoute.getId(),
                            premarkedReplacementRoute == null
                                ? "(unrouted)"
                                : label(premarkedReplacementRoute)
                        );
                        routeState.currentLabel();
                        if (!premarkedReplacementPreferredRoute) stopPlaybackImmediately(track);
                    }
                }

                // Each block is also capped by the time left: with 50 ms to the stop time at 48000
                // Hz, at most 2400 frames may be written.
                long elapsedForPlaybackDeadline = SystemClock.elapsedRealtime();
                int allowedPlaybackFrames = (int) Math.max(
                    0,
                    sampleRate * (stopElapsedRealtimeMillis - elapsedForPlaybackDeadline) / 1000
                );
                int allowedPlaybackSamples = TxPcmChannels.framesToElements(allowedPlaybackFrames);
                int writeNow = Math.min(TxPcmChannels.framesToElements(writeBlockFrames), txStereoPcm.length - written);
                writeNow = Math.min(writeNow, allowedPlaybackSamples);
                // Zero means either all data is written or the stop time has passed, so the loop
                // ends without a write.
                if (writeNow <= 0) break;
                long writeStartElapsedMillis = SystemClock.elapsedRealtime();
                int nextWritten = track.write(txStereoPcm, written, writeNow, AudioTrack.WRITE_BLOCKING);
                writeElapsedMillis += SystemClock.elapsedRealtime() - writeStartElapsedMillis;
                if (isAudioTrackWriteError(nextWritten)) {
                    // When the route has been lost, a write error ends the loop quietly instead of
                    // throwing.
                    if (routeState.routeEverLost()) break;
                    throw new IOException("AudioTrack.write failed: " + nextWritten);
                }
                if (nextWritten > 0) {
                    written += nextWritten;
                    // The swap callback runs once, after the first non-empty write of the new
                    // waveform; its runtime exceptions are ignored so they cannot abort playback.
                    if (pendingWaveformSwapAction != null) {
                        try {
                            pendingWaveformSwapAction.run();
                        } catch (RuntimeException ignored) {
                        }
                        pendingWaveformSwapAction = null;
                        waveformSwapCount++;
                    }
                    // Frame bounds of the block just written, so the tap sees exactly the mono
                    // samples that match it.
                    int writtenStartFrame = TxPcmChannels.completeFramesForElements(written - nextWritten);
                    int writtenEndFrame = TxPcmChannels.completeFramesForElements(written);
                    notifyPcmTap(
                        tap,
                        txPcm,
                        writtenStartFrame,
                        writtenEndFrame - writtenStartFrame,
                        sampleRate
                    );
                }
                // The route is checked after every block; leaving the preferred device pauses and
                // flushes the track, and the loop condition then ends the writes.
                AudioDeviceInfo activeRoutedDevice = track.getRoutedDevice();
                boolean activePreferredRoute = routeState.observe(
                    activeRoutedDevice == null ? null : activeRoutedDevice.getId(),
                    activeRoutedDevice == null
                        ? "(unrouted)"
                        : label(activeRoutedDevice)
                );
                routeState.currentLabel();
                if (!activePreferredRoute) stopPlaybackImmediately(track);
                observeTemporaryTxAudio(
                    temporaryAudio,
                    track,
                    prewarmFrames + TxPcmChannels.completeFramesForElements(written),
                    routedDeviceId(track),
                    false
                );
            }
            // On a normal end, waits for the track to play out what was written and then for the
            // stop time, so the result is not returned while audio is still sounding.
            if (!shouldStop(stopCondition) && !routeState.routeEverLost()) {
                TxAudioRouteState finalWaitRouteState = routeState;
                waitForPlaybackDrainUntil(
                    track,
                    prewarmFrames + TxPcmChannels.completeFramesForElements(written),
                    stopElapsedRealtimeMillis,
                    () -> finalWaitRouteState.routeEverLost() || shouldStop(stopCondition)
                );
                if (!shouldStop(stopCondition) && !routeState.routeEverLost()) {
                    sleepUntilElapsed(stopElapsedRealtimeMillis, () -> finalWaitRouteState.routeEverLost() || shouldStop(stopCondition));
                }
            }
            // Play time is measured from just before the first play call, so it includes prewarm,
            // the start action and the drain waits.
            playElapsedMillis = SystemClock.elapsedRealtime() - playbackStartElapsedMillis;
            AudioDeviceInfo routedBeforeStop = track.getRoutedDevice();
            // A final route check decides the result's preferred flag and the label reported to
            // the caller.
            boolean routedToPreferredDevice = routeState.observe(
                routedBeforeStop == null ? null : routedBeforeStop.getId(),
                routedBeforeStop == null ? "(unrouted)" : label(routedBeforeStop)
            );
            String routedDevice = routeState.currentLabel();
            observeTemporaryTxAudio(
                temporaryAudio,
                track,
                prewarmFrames + TxPcmChannels.completeFramesForElements(written),
                routedDeviceId(track),
                true
            );
            temporaryTelemetry = temporaryAudio.summary();
            // The channelText packs the mode and every timing into one line, with late= the delay
            // of the actual start after the requested one, never below zero.
            return new PlaybackResult(
                TxPcmChannels.completeFramesForElements(written),
                routedDevice,
                routedToPreferredDevice,
                sampleRate,
                txLevel.rms,
                txLevel.peak,
                "pcm/" + txChannelMode + "/" + txDeliveryMode +
                    "/prewarmed" +
                    String.format(Locale.US, "/peak%.0f%%", 100.0 * Math.max(0.0, Math.min(1.0, peakFraction))) +
                    String.format(Locale.US, " skip=%dms effectiveSkip=%dms duration=%dms late=%dms prewarm=%d/%dms drainHead=%d underruns=%d firstSignalWrite=%d/%dms block=%dms write=%dms play=%dms setup=%dms pttLead=%dms pttWrite=%dms swaps=%d start=%s",
                        transmitStartSkewMillis,
                        effectiveSkew,
                        effectiveStop,
                        Math.max(0, actualStartElapsedMillis - startElapsedRealtimeMillis),
                        prewarmFrames,
                        prewarmElapsedMillis,
                        prewarmDrainHeadFrames,
                        prewarmUnderruns,
                        firstWriteFrames,
                        firstWriteElapsedMillis,
                        TX_WRITE_BLOCK_MILLIS,
                        writeElapsedMillis,
                        playElapsedMillis,
                        setupElapsedMillis,
                        Math.max(0, actionLeadMillis),
                        actionElapsedMillis,
                        waveformSwapCount,
                        startActionStatus == null || startActionStatus.isEmpty() ? "ok" : startActionStatus
                    ),
                temporaryTelemetry
            );
        } finally {
            // Cleanup runs on every exit, including early returns and exceptions; each track call
            // is guarded so release is always reached even if the track is in a state that rejects
            // pause, flush or stop.
            routeState.playbackStopped();
            track.removeOnRoutingChangedListener(routingListener);
            try {
                track.pause();
            } catch (IllegalStateException ignored) {
            }
            try {
                track.flush();
            } catch (IllegalStateException ignored) {
            }
            try {
                track.stop();
            } catch (IllegalStateException ignored) {
            }
            track.release();
        }
    }

    /**
     * Clamps the offset and count to the array before calling the tap, and swallows runtime
     * exceptions from the tap so a faulty listener cannot stop the transmission.
     */
    private static void notifyPcmTap(
        PcmTap tap,
        short[] samples,
        int offset,
        int count,
        int sampleRate
    ) {
        // With offset 10 and count 50 on a 40-sample array, the offset is kept at 10 and the count
        // is cut to 30.
        if (tap == null || samples == null || count <= 0) return;
        int safeOffset = Math.max(0, Math.min(offset, samples.length));
        int safeCount = Math.max(0, Math.min(count, samples.length - safeOffset));
        if (safeCount <= 0) return;
        try {
            tap.onSamples(samples, safeOffset, safeCount, sampleRate);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Pause and flush together drop all queued audio at once without releasing the track, which
     * can then be played again, as the replacement path does.
     */
    private static void stopPlaybackImmediately(AudioTrack track) {
        try {
            track.pause();
        } catch (IllegalStateException ignored) {
        }
        try {
            track.flush();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Returns -1 when there is no track or no routed device, for telemetry.
     */
    private static int routedDeviceId(AudioTrack track) {
        AudioDeviceInfo device = track == null ? null : track.getRoutedDevice();
        return device == null ? -1 : device.getId();
    }

    /**
     * Covers the platform's negative error codes from AudioTrack.write; any other negative value
     * is not caught here.
     */
    private static boolean isAudioTrackWriteError(int status) {
        return status == AudioTrack.ERROR_INVALID_OPERATION ||
            status == AudioTrack.ERROR_BAD_VALUE ||
            status == AudioTrack.ERROR_DEAD_OBJECT ||
            status == AudioTrack.ERROR;
    }

    /**
     * The playback head is a 32-bit counter, so it is read as unsigned; -1 signals a failed query.
     */
    private static long playbackHeadFrames(AudioTrack track) {
        try {
            return Integer.toUnsignedLong(track.getPlaybackHeadPosition());
        } catch (RuntimeException ignored) {
            return -1L;
        }
    }

    private static int audioTrackUnderruns(AudioTrack track) {
        try {
            return track.getUnderrunCount();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Collects a snapshot of the track's clock and state for the telemetry recorder. Each query is
     * guarded on its own, so one failure only marks its own field as -1 or invalid.
     */
    private static void observeTemporaryTxAudio(
        TemporaryTxTelemetry.Audio audio,
        AudioTrack track,
        int writtenFrames,
        int routedDeviceId,
        boolean force
    ) {
        if (audio == null || track == null) return;
        // The timestamp's frame position is passed only when getTimestamp reported it valid, and
        // as -1 otherwise.
        AudioTimestamp timestamp = new AudioTimestamp();
        boolean timestampValid = false;
        try {
            timestampValid = track.getTimestamp(timestamp);
        } catch (RuntimeException ignored) {
        }
        long headFrames = -1L;
        try {
            headFrames = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
        } catch (RuntimeException ignored) {
        }
        int underruns = -1;
        try {
            underruns = track.getUnderrunCount();
        } catch (RuntimeException ignored) {
        }
        int playState = -1;
        try {
            playState = track.getPlayState();
        } catch (RuntimeException ignored) {
        }
        audio.observe(
            SystemClock.elapsedRealtime(),
            writtenFrames,
            headFrames,
            underruns,
            playState,
            timestampValid,
            timestampValid ? timestamp.framePosition : -1L,
            routedDeviceId,
            force
        );
    }

    /**
     * Copies source[startSample, startSample + sampleCount) clamped to the array, and scales it so
     * its peak reaches peakFraction of full scale. An all-silent slice comes back as zeros.
     */
    private static short[] normalizedWindow(
        short[] source,
        int startSample,
        int sampleCount,
        double peakFraction
    ) {
        int end = Math.min(source.length, startSample + sampleCount);
        int peak = 0;
        for (int i = startSample; i < end; i++) {
            peak = Math.max(peak, Math.abs((int) source[i]));
        }
        short[] output = new short[Math.max(0, end - startSample)];
        // Without this check the gain below would divide by zero.
        if (peak <= 0) {
            return output;
        }

        // The target fraction is clamped to 0..1, so values outside that range cannot push the
        // gain past full scale or make it negative.
        double fraction = Math.max(0.0, Math.min(1.0, peakFraction));
        double targetPeak = Short.MAX_VALUE * fraction;
        // Gain is capped at 50: a peak of 1000 with fraction 0.5 gives 16383.5 / 1000 = 16.38, but
        // a peak of 100 would need 163.8 and gets 50.
        double gain = Math.min(50.0, targetPeak / peak);
        for (int i = 0; i < output.length; i++) {
            // Rounded and clamped to the 16-bit range before narrowing, so no value wraps around.
            int scaled = (int) Math.round(source[startSample + i] * gain);
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
        }
        return output;
    }

    /**
     * On interruption the thread's flag is set again, so callers can see it through isInterrupted.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleepUntilElapsed(long targetElapsedRealtimeMillis) {
        sleepUntilElapsed(targetElapsedRealtimeMillis, null);
    }

    /**
     * Sleeps in slices of at most 20 ms, checking the stop condition before each slice, so
     * cancellation is noticed within about 20 ms. It returns early on interruption.
     */
    private static void sleepUntilElapsed(
        long targetElapsedRealtimeMillis,
        StopCondition stopCondition
    ) {
        while (!shouldStop(stopCondition)) {
            long remaining = targetElapsedRealtimeMillis - SystemClock.elapsedRealtime();
            if (remaining <= 0) return;
            sleepQuietly(Math.min(remaining, 20));
            if (Thread.currentThread().isInterrupted()) return;
        }
    }

    private static void waitForPlaybackDrainUntil(
        AudioTrack track,
        int writtenSamples,
        long stopElapsedRealtimeMillis
    ) {
        waitForPlaybackDrainUntil(track, writtenSamples, stopElapsedRealtimeMillis, null);
    }

    /**
     * Polls every 5 ms until the playback head reaches the given count, the deadline passes, the
     * stop condition fires or the thread is interrupted.
     */
    private static void waitForPlaybackDrainUntil(
        AudioTrack track,
        int writtenSamples,
        long stopElapsedRealtimeMillis,
        StopCondition stopCondition
    ) {
        // A count of zero or less means nothing was written, so there is nothing to wait for.
        if (writtenSamples <= 0) return;
        while (SystemClock.elapsedRealtime() < stopElapsedRealtimeMillis && !shouldStop(stopCondition)) {
            // The head is compared as a signed int here, unlike the unsigned reading in
            // playbackHeadFrames.
            if (track.getPlaybackHeadPosition() >= writtenSamples) return;
            sleepQuietly(5);
            if (Thread.currentThread().isInterrupted()) return;
        }
    }

    /**
     * Treats a null condition as "never stop", so every loop can take an optional condition.
     */
    private static boolean shouldStop(StopCondition stopCondition) {
        return stopCondition != null && stopCondition.shouldStop();
    }

    /**
     * Same level formula as captureLevel, over a clamped slice; an empty slice gives rms 0.0.
     */
    private static PcmLevel pcmLevel(short[] pcm, int startSample, int sampleCount) {
        long sumSquares = 0;
        int peak = 0;
        int end = Math.min(pcm.length, startSample + sampleCount);
        for (int i = startSample; i < end; i++) {
            int value = pcm[i];
            int abs = Math.abs(value);
            peak = Math.max(peak, abs);
            sumSquares += (long) value * value;
        }
        int count = Math.max(0, end - startSample);
        double rms = count == 0 ? 0.0 : Math.sqrt((double) sumSquares / count) / 32768.0;
        double peakFraction = peak / 32768.0;
        return new PcmLevel(rms, peakFraction);
    }

    /**
     * Result of pcmLevel, with rms and peak as fractions of full scale.
     */
    private static final class PcmLevel {
        final double rms;
        final double peak;

        PcmLevel(double rms, double peak) {
            this.rms = rms;
            this.peak = peak;
        }
    }

    /**
     * Readable names for a few common device types; any other type prints its numeric code.
     */
    private static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "built-in mic";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "built-in speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "built-in earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "wired headphones";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB device";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB headset";
            default:
                return "type " + type;
        }
    }
}
