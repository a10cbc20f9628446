package unnamed;

public final class Options {
    /**
     * A null label is stored as an empty string, so label is never null.
     */
    public Options(boolean enabled, boolean active, int count, long timeoutMillis, String label, OptionListener listener) {
        this.enabled = enabled;
        this.active = active;
        this.count = count;
        this.timeoutMillis = timeoutMillis;
        this.label = label == null ? "" : label;
        this.listener = listener;
    }

    public final boolean active, enabled;
    public final int count;
    public final long timeoutMillis;
    public final String label;
    public final OptionListener listener;
}
