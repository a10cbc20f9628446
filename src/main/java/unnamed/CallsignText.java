package unnamed;

/** Station calls as logbook uploads compare them. */
public final class CallsignText {
    /** Trimmed and upper case; null becomes "". */
    public static String normalize(String call) {
        return BelletoUtils.normalizeUpper(call);
    }

    public static boolean isValid(String call) {
        return Rr73Message.isValidCallsign(call);
    }
}
