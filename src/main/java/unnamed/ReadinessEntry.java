package unnamed;

/**
 * One line of the operating readiness summary: which subsystem it is about (1 radio, 2 time and
 * location, 3 activation reference, 4 log storage, 5 connectivity), its status (1 ready,
 * 2 warning, 3 blocked) and the text that explains it.
 */
public final class ReadinessEntry {
    public final int subsystem;
    public final int status;
    public final String detail;

    public ReadinessEntry(int subsystem, int status, String detail) {
        this.subsystem = subsystem;
        this.status = status;
        this.detail = detail;
    }
}
