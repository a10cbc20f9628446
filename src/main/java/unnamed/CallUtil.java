package unnamed;

/** Call comparison under the name the receive path uses. */
public final class CallUtil {
    public static boolean sameCall(String first, String second) {
        return BelletoUtils.callsignsMatch(first, second);
    }
}
