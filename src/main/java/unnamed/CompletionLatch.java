package unnamed;

/**
 * Lets exactly one completion through for the station the session expects to complete with;
 * a second completion for the same call finds it claimed. Guarded by its own monitor.
 */
public final class CompletionLatch {
    public String expectedCall = "";
    public boolean claimed;

    /** Calls compare trimmed and upper case; null is "". */
    public static String normalize(String call) {
        return BelletoUtils.normalizeUpper(call);
    }
}
