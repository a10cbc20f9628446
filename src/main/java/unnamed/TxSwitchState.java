package unnamed;

/**
 * A pending switch of the transmitted message, as the operating card shows it: the message the TX
 * switches to, whether the frame on air was cut short by the switch (incomplete), and whether the
 * audio of that frame has finished playing.
 */
public final class TxSwitchState {
    public final String message;
    public final boolean incomplete;
    public final boolean audioFinished;

    public TxSwitchState(String message, boolean incomplete, boolean audioFinished) {
        this.message = message;
        this.incomplete = incomplete;
        this.audioFinished = audioFinished;
    }
}
