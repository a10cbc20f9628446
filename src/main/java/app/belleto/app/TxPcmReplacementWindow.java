/*
 * Works out which slice of a PCM buffer still has to play. The start is the initial skip plus the
 * time already elapsed since start, and the length is the time left until stop; both are converted
 * to samples and clamped to the buffer.
 */
package app.belleto.app;

/** Maps transmit-active time to a PCM replacement range. */
final class TxPcmReplacementWindow {
    final long skipMillis;
    final long durationMillis;
    final int startSample;
    final int sampleCount;

    private TxPcmReplacementWindow(
            long skipMillis, long durationMillis, int startSample, int sampleCount) {
        this.skipMillis = skipMillis;
        this.durationMillis = durationMillis;
        this.startSample = startSample;
        this.sampleCount = sampleCount;
    }

    /** Calculates the replacement range starting at the given elapsed time. */
    static TxPcmReplacementWindow at(
            int pcmSampleCount, int sampleRate,
            long initialSkipMillis, long startElapsedMillis,
            long stopElapsedMillis, long nowElapsedMillis) {
        // An empty buffer or a non-positive rate gives an all-zero window.
        if (pcmSampleCount <= 0 || sampleRate <= 0) {
            return new TxPcmReplacementWindow(0L, 0L, 0, 0);
        }
        // Negative skip or elapsed time counts as zero, and a stop already passed gives zero
        // duration.
        long skipMillis = Math.max(0L, initialSkipMillis)
                + Math.max(0L, nowElapsedMillis - startElapsedMillis);
        long durationMillis = Math.max(0L, stopElapsedMillis - nowElapsedMillis);
        // The products are long arithmetic. Example: rate 12000 with skip 500 plus elapsed 1000
        // gives 1500 ms, starting at sample 18000; 2000 ms left gives 24000 samples, cut down to
        // whatever the buffer has past the start.
        int startSample = (int) Math.min(
                pcmSampleCount, Math.max(0L, sampleRate * skipMillis / 1_000L));
        int sampleCount = (int) Math.min(
                pcmSampleCount - startSample,
                Math.max(0L, sampleRate * durationMillis / 1_000L));
        return new TxPcmReplacementWindow(skipMillis, durationMillis, startSample, sampleCount);
    }
}
