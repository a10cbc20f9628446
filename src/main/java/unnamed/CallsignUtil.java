package unnamed;

/** Call normalisation under the name response handling uses. */
public final class CallsignUtil {
    public static String normalize(String call) {
        return BelletoUtils.normalizeUpper(call);
    }
}
