/*
 * Protection latch with immutable snapshots and synchronized transitions. trip moves to TRIPPED
 * from any state, then the operator path is acknowledge, an optional beginRevalidation, and
 * clearAfterValidation. Each step advances only from its expected states; otherwise it returns the
 * current snapshot unchanged.
 */
package app.belleto.app;

/**
 * Transmit protection state machine: a trip blocks transmit until it is
 * acknowledged and cleared after validation.
 */
final class TransmitSafetyController {

    enum State { CLEAR, TRIPPED, ACKNOWLEDGED, REVALIDATING }

    static final class Snapshot {
        final State state;
        final String reason;

        Snapshot(State state, String reason) {
            this.state = state;
            this.reason = reason == null ? "" : reason;
        }

        boolean blocksTransmit() {
            return state != State.CLEAR;
        }
    }

    private State state = State.CLEAR;
    private String reason = "";

    /**
     * Tripping again overwrites the stored reason; a null reason gets a default message.
     */
    synchronized Snapshot trip(String triggerReason) {
        state = State.TRIPPED;
        reason = triggerReason == null ? "Transmit protection activated" : triggerReason;
        return snapshot();
    }

    synchronized Snapshot acknowledge() {
        if (state == State.TRIPPED) state = State.ACKNOWLEDGED;
        return snapshot();
    }

    synchronized Snapshot beginRevalidation() {
        if (state == State.ACKNOWLEDGED) state = State.REVALIDATING;
        return snapshot();
    }

    /**
     * Clearing straight from ACKNOWLEDGED is allowed, so revalidation is optional; from TRIPPED
     * nothing changes, so acknowledgement is required.
     */
    synchronized Snapshot clearAfterValidation() {
        if (state == State.ACKNOWLEDGED || state == State.REVALIDATING) {
            state = State.CLEAR;
            reason = "";
        }
        return snapshot();
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(state, reason);
    }
}
