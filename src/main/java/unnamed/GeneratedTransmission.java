package unnamed;

/**
 * What the transmit slot generated last: the prepared message it was built from, which the
 * sequencer compares with the selected message before keying.
 */
public class GeneratedTransmission {
    public final PreparedQso prepared;

    public GeneratedTransmission(PreparedQso prepared) {
        this.prepared = prepared;
    }

    public PreparedQso prepared() {
        return prepared;
    }
}
