/*
 * Decides whether one captured receive window can be trusted, returning a pass or fail result with
 * a reason. Checks run in a fixed order, and the first failure sets the reason: incomplete window,
 * short capture, missing frames, unconfirmed USB route, silence, then clipping.
 */
package app.belleto.app;

import java.util.Locale;

final class ReceiveWindowQuality {
    private ReceiveWindowQuality() { }

    static Result assess(CapturedWindow window) {
        if (window == null || window.capture == null) {
            return new Result(false, "audio capture unavailable");
        }
        if (window.stage != DecodeStage.FINAL) {
            return new Result(false, "receive window is not complete");
        }
        ContinuousAudioCapture.PcmWindow pcm = window.capture;
        long rate = Math.max(1, pcm.sampleRate);
        // For a hypothetical 15000 ms slot at 12000 Hz this is 180000 samples; the rate is clamped
        // to at least 1.
        long expectedSamples = Math.max(1L, window.mode.slotMillis * rate / 1000L);
        long expectedCoveredSamples = Math.max(1L, pcm.sampleCount - pcm.intentionalPaddingSampleCount);
        // At 12000 Hz this is 120 samples; at low rates the floor of 16 applies.
        long tolerance = Math.max(16L, rate / 100L);
        if (pcm.sampleCount < expectedSamples) {
            return new Result(false, "short capture");
        }
        // Fails if too many samples were lost at discontinuities, or if copied samples plus
        // tolerance fall short of the non-padding length.
        if (pcm.discontinuityMissingSampleCount > tolerance
                || pcm.copiedSampleCount + tolerance < expectedCoveredSamples) {
            return new Result(false, "missing audio frames");
        }
        String route = pcm.routedDevice == null ? "" : pcm.routedDevice.trim();
        // The route passes only when its text, upper-cased, contains USB.
        if (route.isEmpty() || route.equalsIgnoreCase("(unknown)") || !route.toUpperCase(Locale.US).contains("USB")) {
            return new Result(false, "USB input route not confirmed");
        }
        if (!Double.isFinite(pcm.rms) || pcm.rms < 0.00001) {
            return new Result(false, "input is digitally silent");
        }
        if (!Double.isFinite(pcm.peak) || pcm.peak >= 0.9999) {
            return new Result(false, "input is clipping");
        }
        return new Result(true, "trusted complete USB receive window");
    }

    static final class Result {
        final boolean qualified;
        final String reason;

        Result(boolean qualified, String reason) {
            this.qualified = qualified;
            // reason is never null, so operatorText never prints the word null.
            this.reason = reason == null ? "" : reason;
        }

        String operatorText() {
            return qualified ? "" : "RX window not trusted: " + reason;
        }
    }
}
