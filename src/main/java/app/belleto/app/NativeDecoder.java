/*
 * Binds Java to the cqftxdecoder native library through static methods: one turns text into
 * transmit PCM samples, and others turn PCM sample buffers into decoded text. Loading the class
 * runs the static block, which loads the library first.
 */
package app.belleto.app;

final class NativeDecoder {
    static {
        // Runs once, when the class first initializes; a missing library throws
        // UnsatisfiedLinkError here, and the class then can't be used.
        System.loadLibrary("cqftxdecoder");
    }

    private NativeDecoder() {}
    /**
     * The body is empty, so a call only forces the class to initialize, which loads the library
     * before the first encode or decode.
     */
    public static void initialize() {}
    public static native short[] generateTxPcm(String text, int protocol, float frequencyHz);
    public static native void resetReceiveHistory();
    public static native String decodePcm(short[] samples, int sampleRate, int band);
    public static native String decodePcmAdvanced(short[] samples, int sampleRate, int protocol,
                                                  int minFrequencyHz, int maxFrequencyHz, int passLevel,
                                                  boolean finalPass, int maxDurationMillis, boolean activeSignalHint,
                                                  long captureStartUtcMillis, int globalDtCenterMillis, int globalDtToleranceMillis,
                                                  String knownCallsignsCsv, String apHypothesesCsv, String myCallsign);
    public static native String decodePcmConfigured(short[] samples, long[] sampleTimesNanos, int sampleRate,
            int slotPhase, int useJT9, int deepSearch, int enableEQ, boolean useOsd, int decodeDepth, boolean enableAp,
            long slotTimeMillis, int minFrequencyHz, int maxFrequencyHz, String myCallsign, String myGrid,
            String prioritizedCall, int[] configuration);
}
