/*
 * Moves the radio between receive and transmit for one digital transmission. begin requires a
 * lease that the orchestrator recognizes, keys the driver, records TX_ACTIVE and sets the
 * orchestrator's busy flag. returnToReceive passes through RECOVERING, unkeys the driver and then
 * settles in RX. abortToReceive unkeys first and leaves the state at RECOVERING. Neither path
 * clears busy, which stays set until markIdle is called.
 */
package app.belleto.app;

/**
 * Drives the radio state transitions for one already-reserved digital
 * transmission: RX -> TX on begin, and back to RX on completion or abort.
 * Reservation ownership is checked against {@link TransmitOrchestrator}.
 */
final class TransmitExecutionController {

    interface EventSink {
        void log(String message);
    }

    private final TransmitOrchestrator orchestrator;
    private final RadioRuntimeController radio;
    private final EventSink events;

    TransmitExecutionController(TransmitOrchestrator orchestrator,
                                RadioRuntimeController radio, EventSink events) {
        this.orchestrator = orchestrator;
        this.radio = radio;
        // A null sink is replaced with a no-op, so the log calls below need no null checks.
        this.events = events == null ? ignored -> {} : events;
    }

    String begin(RadioController driver, TxReservation.Lease lease,
                 String operation) throws Exception {
        if (driver == null) {
            throw new IllegalArgumentException("Radio controller is required.");
        }
        // Ownership is checked before the driver is touched, so an unrecognized lease never keys
        // the radio.
        if (!orchestrator.owns(lease)) {
            throw new IllegalStateException(
                    "Radio TX blocked: no lease from the single transmit controller.");
        }
        // The timing covers driver keying, the state transition and the busy flag; readings
        // 250,000,000 ns apart give "state verified in 250ms".
        long started = System.nanoTime();
        String result = driver.beginTransmit();
        radio.transition(RadioStateThread.State.TX_ACTIVE, operation);
        orchestrator.markTransmitActive();
        long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
        String summary = "Radio TX: state verified in " + elapsedMillis + "ms";
        events.log(summary + "; operation='" + operation + "'");
        // Driver text is appended after the summary only when it is non-empty.
        return result == null || result.isEmpty() ? summary : summary + "; " + result;
    }

    String returnToReceive(RadioController driver, String operation) throws Exception {
        if (driver == null) {
            throw new IllegalArgumentException("Radio controller is required.");
        }
        // RECOVERING is set before endTransmit, so if endTransmit throws, the state stays
        // RECOVERING and RX is never recorded.
        radio.transition(RadioStateThread.State.RECOVERING, operation + " complete");
        String result = driver.endTransmit();
        radio.transition(RadioStateThread.State.RX, operation + " returned to RX");
        events.log("Radio RX verified; operation='" + operation + "'");
        return result;
    }

    void disconnected(String operation) throws Exception {
        radio.transition(RadioStateThread.State.DISCONNECTED,
                operation + " ended after USB detach");
    }

    void abortToReceive(RadioController driver, String reason) throws Exception {
        if (driver == null) {
            throw new IllegalArgumentException("Radio controller is required.");
        }
        // The driver is unkeyed before the state changes; a null reason becomes "TX protection" in
        // the transition but is logged as null.
        driver.endTransmit();
        radio.transition(RadioStateThread.State.RECOVERING,
                reason == null ? "TX protection" : reason);
        events.log("Emergency radio RX requested; reason='" + reason + "'");
    }

    /**
     * Clears only the orchestrator's busy flag; the reservation is left alone.
     */
    void markIdle() {
        orchestrator.markTransmitIdle();
    }
}
