package unnamed;

/**
 * Small helpers for optional values read from settings and intents.
 */
public final class Values {
    private Values() {
    }

    /** The text itself, or "" for null, so that stored fields never hold null. */
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
