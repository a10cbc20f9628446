package app.belleto.app;

final class QsoAudioPolicy {
    private QsoAudioPolicy() { }

    /**
     * Resolves the transmit audio offset. An explicit TX offset lock is the
     * only source allowed to override the current working target.
     */
    static int transmitOffsetHz(int selectedTxOffsetHz, int targetOffsetHz,
                                boolean txOffsetLocked) {
        // While the lock is set, the operator's chosen offset wins. Otherwise the offset follows
        // the working target.
        return txOffsetLocked ? selectedTxOffsetHz : targetOffsetHz;
    }

    static boolean followsTargetOffset(boolean txOffsetLocked) {
        return !txOffsetLocked;
    }
}
