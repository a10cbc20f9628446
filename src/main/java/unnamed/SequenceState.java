package unnamed;

/**
 * Where the auto-sequencer stands in the exchange it runs.
 */
public interface SequenceState {
    QsoState currentStep();

    /** The last sends of an exchange, RR73 or 73, are its final step. */
    default boolean isFinalStep(QsoState step) {
        return step == QsoState.READY_TO_SEND_RR73 || step == QsoState.READY_TO_SEND_73;
    }
}
