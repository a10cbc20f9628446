/*
 * Immutable outcome of one transmission, created only through the five factories. A null outcome
 * becomes RADIO_FAILURE and a null detail becomes an empty string. transmitted is true only for
 * COMPLETED, and aborted only for PROTECTION_ABORT and RADIO_FAILURE, so DEFERRED and CANCELED
 * count as neither.
 */
package app.belleto.app;

/**
 * Explicit completion outcome for one digital transmission.
 */
final class TransmitResult {

    enum Outcome {
        COMPLETED,
        DEFERRED,
        CANCELED,
        PROTECTION_ABORT,
        RADIO_FAILURE
    }

    final Outcome outcome;
    final String detail;

    private TransmitResult(Outcome outcome, String detail) {
        this.outcome = outcome == null ? Outcome.RADIO_FAILURE : outcome;
        this.detail = detail == null ? "" : detail;
    }

    static TransmitResult completed(String detail) {
        return new TransmitResult(Outcome.COMPLETED, detail);
    }

    static TransmitResult deferred(String detail) {
        return new TransmitResult(Outcome.DEFERRED, detail);
    }

    static TransmitResult canceled(String detail) {
        return new TransmitResult(Outcome.CANCELED, detail);
    }

    static TransmitResult protectionAbort(String detail) {
        return new TransmitResult(Outcome.PROTECTION_ABORT, detail);
    }

    static TransmitResult radioFailure(String detail) {
        return new TransmitResult(Outcome.RADIO_FAILURE, detail);
    }

    boolean transmitted() {
        return outcome == Outcome.COMPLETED;
    }

    boolean aborted() {
        return outcome == Outcome.PROTECTION_ABORT
                || outcome == Outcome.RADIO_FAILURE;
    }
}
