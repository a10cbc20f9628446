package unnamed;

/** What the auto-sequencer works with: its state, the status bar it reports to and the TX side. */
public final class QsoSequencer {
    public final SequenceState state;
    public final StatusBar status;
    public final TxController tx;

    public QsoSequencer(SequenceState state, StatusBar status, TxController tx) {
        this.state = state;
        this.status = status;
        this.tx = tx;
    }
}
