package unnamed;

/** Call comparison under the name the QSO hand-off uses. */
public final class Calls {
    public static boolean matches(String first, String second) {
        return BelletoUtils.callsignsMatch(first, second);
    }
}
