package unnamed;

/**
 * The UI-thread end of one finite operating operation that ThrottleHandler started (TaskRunnable6
 * kind 10): it frees the handler for the next start and reports how the radio command went.
 * Outcome codes: 1 sent, 2 failed, 3 refused because the radio connection changed.
 */
public final class TuneCompletion implements Runnable {
    public final ThrottleHandler owner;
    public final ReferenceCache context;
    public final long frequencyHz;
    public final String operation;
    public final Outcome result;
    public final int kind;

    public TuneCompletion(ThrottleHandler owner, ReferenceCache context, long frequencyHz,
                          String operation, Outcome result, int kind) {
        this.owner = owner;
        this.context = context;
        this.frequencyHz = frequencyHz;
        this.operation = operation;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        ThrottleHandler owner = this.owner;
        // busy is cleared first, so a failing message still leaves the handler free.
        owner.busy = false;
        // A closed handler has no panel to report to any more.
        if (owner.closed) {
            return;
        }
        String detail = result.text == null ? "" : result.text.trim();
        String message;
        switch (result.code) {
            case 1:
                message = operation + " sent at " + frequencyHz + " Hz"
                        + (detail.isEmpty() ? "." : ": " + detail);
                break;
            case 3:
                message = operation + " blocked: " + (detail.isEmpty() ? "radio connection changed." : detail);
                break;
            default:
                message = operation + " failed: " + (detail.isEmpty() ? "radio command error." : detail);
                break;
        }
        owner.logger.emitMessage(message);
    }
}
