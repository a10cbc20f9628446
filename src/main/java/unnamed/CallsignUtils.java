package unnamed;

/** Call and slot helpers under the names the QSO queue uses. */
public final class CallsignUtils {
    public static boolean callsignsMatch(String first, String second) {
        return BelletoUtils.callsignsMatch(first, second);
    }

    public static String baseCall(String call) {
        return BelletoUtils.pickBaseCallsign(call);
    }

    /** Start of the receive/transmit cycle that timeMillis falls in. */
    public static long cycleStart(long timeMillis, FtMode mode) {
        return BelletoUtils.floorToSlot(timeMillis, mode);
    }

    /**
     * Why a station that replied sits where it does in the caller queue: its status label, then
     * the parts of its reply score.
     */
    public static String describeReply(RadioQso entry, long now) {
        return BelletoUtils.getQsoStatusLabel(entry, now) + " \u00b7 " + BelletoUtils.buildScoreBreakdown(entry, now);
    }
}
