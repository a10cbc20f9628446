package app.belleto.app;

final class DecodeWorkPolicy {
    private static final long FINAL_STAGE_GUARD_MILLIS = 200L;

    private DecodeWorkPolicy() {
    }

    // Time available for the early decode before the final stage, kept
    // between 150 and 500 ms.
    static int earlyDecodeBudgetMillis(DigitalMode mode) {
        if (mode == null) {
            return 150;
        }

        long idleAfterEarlyStart = Math.max(0L,
                (long) mode.decodeDecisionMillis - (long) mode.earlyDecodeMillis);
        // Example: decision at 2400 and early at 1600 leave 800 idle. Minus the 200 guard that is
        // 600, capped to 500.
        long guarded = idleAfterEarlyStart - FINAL_STAGE_GUARD_MILLIS;
        return (int) Math.max(150L, Math.min(500L, guarded));
    }

    static int priority(boolean finalStage) {
        return finalStage ? 0 : 1;
    }
}
