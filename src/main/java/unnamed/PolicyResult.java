package unnamed;

/** The ignore rule that applies to a station now, with the text shown for it. */
public final class PolicyResult {
    public static final PolicyResult NONE = new PolicyResult(0, "", "", false);

    public final int type;
    public final String scope;
    public final String text;
    public final boolean ignored;

    public PolicyResult(int type, String scope, String text, boolean ignored) {
        this.type = type;
        this.scope = scope == null ? "" : scope;
        this.text = text == null ? "" : text;
        this.ignored = ignored;
    }
}
