package unnamed;

/** Query and call helpers under the names the location and ignore-list code use. */
public final class CursorUtil {
    public static int getColumnIndexOrThrow(SqlStatement statement, String name) {
        return BelletoUtils.getColumnIndexOrThrow(statement, name);
    }

    public static String pickBaseCallsign(String call) {
        return BelletoUtils.pickBaseCallsign(call);
    }

    public static boolean objectsEqual(Object first, Object second) {
        return BelletoUtils.objectsEqual(first, second);
    }
}
