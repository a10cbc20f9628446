package unnamed;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.IOException;
import java.util.function.LongConsumer;

/**
 * The transmit playback of a prepared FT8/FT4 waveform: mono 16-bit PCM at 48 kHz, played as
 * stereo (both channels the same) on the selected USB output, started at a time on the local
 * clock (System.currentTimeMillis) and cut at another. The QSO path and the CQ path both reach it
 * through RadioOperatingController.captureReceiveAudio, which rebases every time from the app's
 * corrected clock onto the local one.
 */
public final class Runtimes {
    public static final int SAMPLE_RATE = 48000;

    private Runtimes() {
    }

    /**
     * Plays samples (from offsetSamples on, scaled by gain) on device from playbackStart until the
     * waveform ends or cutoff passes, writing pollMillis of audio at a time and checking between
     * writes whether to stop. A start after playbackStart skips the late part, so the audio stays
     * aligned with its slot; a start after keyDeadline plays nothing, because the permit's keying
     * time has passed. After the last write the track plays out, for at most tailMillis more
     * than the buffered audio. progress hears the frames written so far after each write; tap
     * (when given) hears each chunk of mono samples, gain applied, as it is written;
     * stopCheck stops the playback while it reports active, and so does cancel when it is a
     * StatusCheck; stopGuard is told the reason of every early stop. The result counts the
     * frames written, those inside the window (signal frames) and where the system routed them.
     */
    public static PlaybackResult playSamples(AudioDeviceInfo device, short[] samples, double gain, long offsetSamples,
            long playbackStart, long cutoff, long keyDeadline, long tailMillis, long pollMillis,
            LongConsumer progress, ShortBufferConsumer tap, StatusCheck stopCheck, StopListener stopGuard,
            CancelToken cancel) throws IOException {
        if (samples == null || samples.length == 0) {
            throw new IOException("Empty TX PCM");
        }
        if (device == null) {
            throw new IOException("No USB transmit audio device is selected.");
        }
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            throw new IOException("AudioTrack.getMinBufferSize failed: " + minBuffer);
        }
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .setBufferSizeInBytes(Math.max(minBuffer * 4, 4096))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        int written = 0;
        int signalFrames = 0;
        String routed = "";
        boolean routeStable = true;
        try {
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IOException("TX audio track could not be opened.");
            }
            // The waveform must leave through the verified USB path, never the phone speaker.
            if (!track.setPreferredDevice(device)) {
                throw new IOException("TX audio could not select the USB transmit device " + device.getProductName());
            }
            track.setVolume(AudioTrack.getMaxVolume());
            String reason = waitUntil(playbackStart, pollMillis, stopCheck, cancel);
            long startedAt = System.currentTimeMillis();
            if (reason == null && startedAt > keyDeadline) {
                reason = "TX key deadline passed before audio started";
            }
            if (reason != null) {
                stopGuard.onStop(reason);
                return new PlaybackResult(0, 0, "", true);
            }
            // A late start drops the late part from the front: 300 ms late at 48 kHz skips 14,400
            // samples more.
            long lateSamples = Math.max(0L, startedAt - playbackStart) * SAMPLE_RATE / 1000L;
            long first = Math.max(0L, offsetSamples) + lateSamples;
            if (first >= samples.length) {
                stopGuard.onStop("TX window already passed when audio started");
                return new PlaybackResult(0, 0, "", true);
            }
            int chunkFrames = (int) Math.max(1L, Math.max(1L, pollMillis) * SAMPLE_RATE / 1000L);
            short[] mono = new short[chunkFrames];
            short[] stereo = new short[chunkFrames * 2];
            track.play();
            int position = (int) first;
            Integer routedId = null;
            while (position < samples.length) {
                reason = stopReason(stopCheck, cancel);
                if (reason != null) {
                    stopGuard.onStop(reason);
                    break;
                }
                if (System.currentTimeMillis() >= cutoff) {
                    break;
                }
                int frames = Math.min(chunkFrames, samples.length - position);
                for (int i = 0; i < frames; i++) {
                    short value = scale(samples[position + i], gain);
                    mono[i] = value;
                    stereo[2 * i] = value;
                    stereo[2 * i + 1] = value;
                }
                if (tap != null) {
                    tap.write(mono, 0, frames);
                }
                int result = track.write(stereo, 0, frames * 2, AudioTrack.WRITE_BLOCKING);
                if (result < 0) {
                    throw new IOException("TX audio write failed: " + result);
                }
                int framesWritten = result / 2;
                written += framesWritten;
                position += framesWritten;
                if (System.currentTimeMillis() <= cutoff) {
                    signalFrames += framesWritten;
                }
                progress.accept(written);
                AudioDeviceInfo current = track.getRoutedDevice();
                if (current != null) {
                    if (routedId == null) {
                        routedId = current.getId();
                        routed = String.valueOf(current.getProductName());
                    } else if (routedId != current.getId()) {
                        routeStable = false;
                    }
                    if (current.getId() != device.getId()) {
                        // Audio that left through another output may have gone to the speaker.
                        routeStable = false;
                        routed = String.valueOf(current.getProductName());
                        stopGuard.onStop("TX audio route moved off the USB device to " + routed);
                        break;
                    }
                }
                if (framesWritten < frames) {
                    break;
                }
            }
            drain(track, written, tailMillis);
            return new PlaybackResult(written, signalFrames, routed, routeStable);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            stopGuard.onStop("TX playback interrupted");
            return new PlaybackResult(written, signalFrames, routed, routeStable);
        } finally {
            try {
                track.stop();
            } catch (IllegalStateException ignored) {
                // A track that never started cannot be stopped; it is released below.
            }
            track.release();
        }
    }

    /** Waits until the local clock reaches at, in steps of at most pollMillis; the stop reason or null. */
    private static String waitUntil(long at, long pollMillis, StatusCheck stopCheck, CancelToken cancel)
            throws InterruptedException {
        while (true) {
            String reason = stopReason(stopCheck, cancel);
            if (reason != null) {
                return reason;
            }
            long remaining = at - System.currentTimeMillis();
            if (remaining <= 0L) {
                return null;
            }
            Thread.sleep(Math.min(remaining, Math.max(1L, pollMillis)));
        }
    }

    private static String stopReason(StatusCheck stopCheck, CancelToken cancel) {
        if (stopCheck != null && stopCheck.isActive()) {
            return "TX playback stopped";
        }
        if (cancel instanceof StatusCheck && ((StatusCheck) cancel).isActive()) {
            return "TX playback cancelled";
        }
        return null;
    }

    /** Lets the written frames play out, for at most their buffered time plus tailMillis. */
    private static void drain(AudioTrack track, int written, long tailMillis) throws InterruptedException {
        if (written <= 0) {
            return;
        }
        long buffered = (long) track.getBufferSizeInFrames() * 1000L / SAMPLE_RATE;
        long deadline = System.currentTimeMillis() + buffered + Math.max(0L, tailMillis);
        while (System.currentTimeMillis() < deadline) {
            int head = track.getPlaybackHeadPosition();
            if (head >= written) {
                return;
            }
            Thread.sleep(10L);
        }
    }

    private static short scale(short sample, double gain) {
        long value = Math.round(sample * gain);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
