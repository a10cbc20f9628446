/*
 * Converts mono samples to interleaved two-channel stereo and maps between frame counts and array
 * element counts, one short per channel per frame.
 */
package app.belleto.app;

/** Stereo PCM geometry. */
final class TxPcmChannels {
    static final int OUTPUT_CHANNELS = 2;

    private TxPcmChannels() {}

    /**
     * Null or empty input gives an empty array; [a, b] becomes [a, a, b, b].
     */
    static short[] duplicateMonoToStereo(short[] mono) {
        if (mono == null || mono.length == 0) return new short[0];
        short[] stereo = new short[mono.length * OUTPUT_CHANNELS];
        for (int frame = 0; frame < mono.length; frame++) {
            int stereoIndex = frame * OUTPUT_CHANNELS;
            stereo[stereoIndex] = mono[frame];
            stereo[stereoIndex + 1] = mono[frame];
        }
        return stereo;
    }

    static int framesToElements(int frames) {
        // Zero or negative gives 0; multiplyExact throws ArithmeticException on int overflow.
        return frames <= 0 ? 0 : Math.multiplyExact(frames, OUTPUT_CHANNELS);
    }

    static int completeFramesForElements(int elements) {
        // A leftover odd element is dropped, so 5 elements give 2 frames, and negative counts give
        // 0.
        return Math.max(0, elements) / OUTPUT_CHANNELS;
    }
}
