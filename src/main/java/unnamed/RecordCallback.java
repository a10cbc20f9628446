package unnamed;

/**
 * Receives the stages of a recorded transmission: a short stage name and its detail text. The TX
 * attempt log ({@link RfPowerAdjuster}) is the one the QSO recording step reports to.
 */
public interface RecordCallback {
    void record(String stage, String detail);
}
