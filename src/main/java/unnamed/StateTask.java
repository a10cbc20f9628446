package unnamed;

/**
 * A stop check over a transmit's state, chosen by kind. Kind 12 (the QSO transmit's playback)
 * stops once the transmit was canceled, by the operator or by a failure.
 */
public final class StateTask implements StatusCheck {
    public final int kind;
    public final Object state;

    public StateTask(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public boolean isActive() {
        switch (this.kind) {
            case 12:
                return ((TransmitState) this.state).isCanceled();
            default:
                throw new IllegalStateException("StateTask kind " + this.kind + " has no stop check");
        }
    }
}
