package unnamed;

/**
 * Small helpers for optional values read from settings and intents; an instance is the value set of one owner, by
 * kind (26: the scheduler scopes' form of RadioOperatingController, which keeps it beside its scopes; nothing reads
 * more than its kind).
 */
public final class Values {
    public final int kind;

    public Values(int kind) {
        this.kind = kind;
    }

    /** The text itself, or "" for null, so that stored fields never hold null. */
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
