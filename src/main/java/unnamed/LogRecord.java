package unnamed;

/**
 * One line of the retained diagnostic log: its running number, when it was written (UTC and the
 * elapsed clock, so lines stay in order across clock corrections), its kind and its text. The log
 * export writes each as one JSON line.
 */
public final class LogRecord {
    public final long sequence;
    public final long utcMillis;
    public final long elapsedMillis;
    public final String kind;
    public final String text;

    public LogRecord(long sequence, long utcMillis, long elapsedMillis, String kind, String text) {
        this.sequence = sequence;
        this.utcMillis = utcMillis;
        this.elapsedMillis = elapsedMillis;
        this.kind = kind == null ? "" : kind;
        this.text = text == null ? "" : text;
    }
}
