package unnamed;

/**
 * The key of a named RadioOperatingController entry (name, key, description and two tags): keys
 * are kept trimmed and upper-cased with Locale.US, as the tree's other lookup keys are
 * (IgnoreMap.normalizeKey), and a key is valid when it is a single non-empty token of at most 128
 * characters, the limit the entry's name has.
 */
public final class Util {
    private Util() {
    }

    public static String normalize(String key) {
        return IgnoreMap.normalizeKey(key);
    }

    /** Non-empty, at most 128 characters, and without whitespace or control characters. */
    public static boolean isValidKey(String key) {
        if (key == null || key.isEmpty() || key.length() > 128) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }
}
