package app.belleto.app;

/**
 * Clears the native decoder's receive history.
 */
public final class HistoryResetter {
    /**
     * Delegates straight to the native side; no Java state changes here.
     */
    public final void reset() {
        NativeDecoder.resetReceiveHistory();
    }
}
