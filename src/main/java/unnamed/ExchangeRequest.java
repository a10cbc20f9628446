package unnamed;

/**
 * One requested exchange message: its position, which side it applies to (1 first only,
 * 2 second only, 3 both) and its text.
 */
public final class ExchangeRequest {
    public final int index;
    public final int kind;
    public final String text;

    public ExchangeRequest(int index, int kind, String text) {
        this.index = index;
        this.kind = kind;
        this.text = text == null ? "" : text;
    }

    public final boolean appliesToFirst() {
        return kind == 1 || kind == 3;
    }

    public final boolean appliesToSecond() {
        return kind == 2 || kind == 3;
    }

    @Override
    public final String toString() {
        return "ExchangeRequest(index=" + index + ", kind=" + kind + ", text=" + text + ")";
    }
}
