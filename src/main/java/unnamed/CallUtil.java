package unnamed;

/** Call comparison and reply timing under the names the receive path uses. */
public final class CallUtil {
    public static boolean sameCall(String first, String second) {
        return BelletoUtils.callsignsMatch(first, second);
    }

    /**
     * When a reply to the window decoded at windowStart keys: the replies go out in the slot that
     * follows it, offsetMs into that slot.
     */
    public static long nextTransmitAt(long windowStart, long offsetMs, FtMode mode) {
        return windowStart + mode.slotMs + offsetMs;
    }
}
