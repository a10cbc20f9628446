package unnamed;

/** Receives each change of the transmitter's phase, with a note on what caused it. */
public interface TxStatusSink {
    void report(TxPhase phase, String detail);
}
