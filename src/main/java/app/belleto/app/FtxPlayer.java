/*
 * Plays one request by handing it to AudioIoHarness.playPcmAt and returning that call's
 * PlaybackResult; an IOException from the harness passes straight to the caller. Request is an
 * immutable holder for one waveform: the output device, the PCM samples, four millisecond timing
 * values, and the start, stop, tap and replacement hooks the harness uses during playback.
 */
package app.belleto.app;

import android.media.AudioDeviceInfo;

import java.io.IOException;

/**
 * Plays one buffered FT4/FT8 waveform at its scheduled instant.
 */
final class FtxPlayer {
    /**
     * A null request fails at once with IllegalArgumentException. The fields themselves are not
     * checked here, so null hooks or inconsistent times reach the harness exactly as given.
     */
    AudioIoHarness.PlaybackResult play(Request request) throws IOException {
        if (request == null) {
            throw new IllegalArgumentException("Playback request is required.");
        }
        // The arguments are positional, so their order must match the harness signature. The two
        // literals are the same for every request; only the Request fields vary between calls.
        return AudioIoHarness.playPcmAt(
                request.device,
                request.pcm,
                48000,
                1.0,
                request.skipMillis,
                request.startElapsedMillis,
                request.stopElapsedMillis,
                request.pttLeadMillis,
                request.startAction,
                request.stopCondition,
                request.pcmTap,
                request.replacementSource
        );
    }

    /** All inputs for one transmit waveform occurrence. */
    static final class Request {
        final AudioDeviceInfo device;
        /**
         * The constructor stores the caller's array reference without copying it, so changes the
         * caller makes to the array afterwards are visible to playback.
         */
        final short[] pcm;
        final long skipMillis;
        final long startElapsedMillis;
        final long stopElapsedMillis;
        final long pttLeadMillis;
        final AudioIoHarness.StartAction startAction;
        final AudioIoHarness.StopCondition stopCondition;
        final AudioIoHarness.PcmTap pcmTap;
        final AudioIoHarness.PcmReplacementSource replacementSource;

        Request(AudioDeviceInfo device, short[] pcm, long skipMillis,
                long startElapsedMillis, long stopElapsedMillis, long pttLeadMillis,
                AudioIoHarness.StartAction startAction,
                AudioIoHarness.StopCondition stopCondition,
                AudioIoHarness.PcmTap pcmTap,
                AudioIoHarness.PcmReplacementSource replacementSource) {
            this.device = device;
            this.pcm = pcm;
            this.skipMillis = skipMillis;
            this.startElapsedMillis = startElapsedMillis;
            this.stopElapsedMillis = stopElapsedMillis;
            this.pttLeadMillis = pttLeadMillis;
            this.startAction = startAction;
            this.stopCondition = stopCondition;
            this.pcmTap = pcmTap;
            this.replacementSource = replacementSource;
        }
    }
}
