package app.belleto.app;

/** Radio families exposed by the internal controlled-radio abstraction. */
enum RadioModel {
    QMX("QMX"),
    QDX("QDX"),
    IC705("IC-705"),
    IC7300MK2("IC-7300MK2"),
    UNKNOWN("Unknown");

    /**
     * The label is shown in user-facing error and diagnostic text.
     */
    final String label;
    RadioModel(String label) { this.label = label; }
}
