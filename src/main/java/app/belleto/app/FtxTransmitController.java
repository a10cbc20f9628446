/*
 * Thin delegation layer: reserve and release go straight to the orchestrator, while begin,
 * returnToReceive, abortToReceive, disconnected and markIdle go to a TransmitExecutionController.
 * That controller is built here from the same orchestrator, the given radio runtime and the event
 * sink.
 */
package app.belleto.app;

/**
 * Facade over {@link TransmitOrchestrator} reservations and
 * {@link TransmitExecutionController} radio handoff.
 */
final class FtxTransmitController {
    private final TransmitOrchestrator orchestrator;
    private final TransmitExecutionController execution;

    FtxTransmitController(TransmitOrchestrator orchestrator, RadioRuntimeController radio,
                          TransmitExecutionController.EventSink events) {
        this.orchestrator = orchestrator;
        // Created here and never exposed, so every radio handoff goes through this class. It
        // shares the orchestrator instance that reserve and release use.
        execution = new TransmitExecutionController(orchestrator, radio, events);
    }

    TxReservation.Lease reserve(TxReservation.Source source,
                                long activeStartMillis, long activeEndMillis) {
        return orchestrator.reserve(source, activeStartMillis, activeEndMillis);
    }

    String begin(RadioController radio, TxReservation.Lease lease, String operation)
            throws Exception {
        return execution.begin(radio, lease, operation);
    }

    String returnToReceive(RadioController radio, String operation) throws Exception {
        return execution.returnToReceive(radio, operation);
    }

    void abortToReceive(RadioController radio, String reason) throws Exception {
        execution.abortToReceive(radio, reason);
    }

    void disconnected(String operation) throws Exception {
        execution.disconnected(operation);
    }

    boolean release(TxReservation.Lease lease) {
        return orchestrator.release(lease);
    }

    void markIdle() {
        execution.markIdle();
    }
}
