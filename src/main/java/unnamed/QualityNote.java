package unnamed;

/**
 * A short quality verdict with its reason text and severity level. A blocking note marks a
 * problem, so it is not trusted.
 */
public final class QualityNote {
    public final String reason;
    public final int level;
    public final boolean blocking;
    public final boolean trusted;

    public QualityNote(String reason, int level, boolean blocking) {
        this.reason = reason;
        this.level = level;
        this.blocking = blocking;
        this.trusted = !blocking;
    }
}
