package unnamed;

/**
 * What one decode of a receive slot produced: the parsed messages, how long the native decoder and
 * the parser took, and what the optional passes did (the targeted fallback near the slot end, the
 * adaptive full-band recovery and the parallel deep decode). Times of checks are -1 when no check
 * was made.
 */
public final class ClientContext {
    public final SpotWindow results;
    public final long nativeMillis;
    public final long parseMillis;
    public final boolean targetedFallbackRun;
    public final long slotDeadlineMs;
    public final long fallbackCheckedAtMs;
    public final boolean recoveryAttempted;
    public final int recoveryBudgetMs;
    public final long recoveryCheckedAtMs;
    public final boolean parallelDeepDecode;
    public final boolean parallelTargeted;
    public final int parallelBudgetMs;
    public final long parallelNativeMs;
    /** The native decoder's own diagnostic lines, "" when it wrote none. */
    public final String nativeLog;
    /** Why the deep pass failed, null when it did not run or succeeded. */
    public final Outcome deepFailure;
    // The search log reads the same outcome by its own names.
    public final boolean targeted;
    public final boolean exhausted;
    public final String notes;
    public final Outcome optionalFailure;

    public ClientContext(SpotWindow results, long nativeMillis, long parseMillis, boolean targetedFallbackRun,
            long slotDeadlineMs, long fallbackCheckedAtMs, boolean recoveryAttempted, int recoveryBudgetMs,
            long recoveryCheckedAtMs, boolean parallelDeepDecode, boolean parallelTargeted, int parallelBudgetMs,
            long parallelNativeMs, String nativeLog, Outcome deepFailure) {
        this.results = results;
        this.nativeMillis = nativeMillis;
        this.parseMillis = parseMillis;
        this.targetedFallbackRun = targetedFallbackRun;
        this.slotDeadlineMs = slotDeadlineMs;
        this.fallbackCheckedAtMs = fallbackCheckedAtMs;
        this.recoveryAttempted = recoveryAttempted;
        this.recoveryBudgetMs = recoveryBudgetMs;
        this.recoveryCheckedAtMs = recoveryCheckedAtMs;
        this.parallelDeepDecode = parallelDeepDecode;
        this.parallelTargeted = parallelTargeted;
        this.parallelBudgetMs = parallelBudgetMs;
        this.parallelNativeMs = parallelNativeMs;
        this.nativeLog = nativeLog == null ? "" : nativeLog;
        this.deepFailure = deepFailure;
        this.targeted = parallelTargeted;
        this.exhausted = parallelDeepDecode;
        this.notes = this.nativeLog;
        this.optionalFailure = deepFailure;
    }
}
