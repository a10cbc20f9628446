package unnamed;

/**
 * The signal report of a pending QSO as its row keeps it: the decibels of the report and the text
 * it is written as ("-12", "+03").
 */
public final class SignalReport {
    public final int db;
    public final String text;

    public SignalReport(int db, String text) {
        this.db = db;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
