/*
 * Immutable exchange description whose constructor fills in defaults: a null format becomes
 * QsoField.FORM, a count of 0 becomes 1, and a null label becomes an empty string. Serial and
 * record are kept as given, with no null check.
 */
package unnamed;

public final class ExchangeSpec {
    public final int serial;
    public final QsoField format;
    public final int count;
    public final String label;
    public final QsoRecord2 record;

    public ExchangeSpec(int serial, QsoField format, int count, String label, QsoRecord2 record) {
        this.serial = serial;
        this.format = format == null ? QsoField.FORM : format;
        this.count = count == 0 ? 1 : count;
        this.label = label == null ? "" : label;
        this.record = record;
    }
}
