/*
 * Immutable settings for one label: its trimmed text, display flags, an ExchangeField and a start
 * time.
 */
package unnamed;

public final class LabelSpec {
    public final ExchangeField config;
    public final long startTime;
    public final String text;
    public final boolean autoWrap;
    public final boolean hidden;
    public final boolean readOnly;

    public LabelSpec(String text, boolean autoWrap, boolean hidden, boolean readOnly, ExchangeField config, long startTime) {
        this.config = config;
        this.startTime = startTime;
        // text must not be null, since trim would throw.
        this.text = text.trim();
        // A read-only label never wraps, whatever autoWrap was passed.
        this.autoWrap = autoWrap && !readOnly;
        this.hidden = hidden;
        this.readOnly = readOnly;
    }
}
