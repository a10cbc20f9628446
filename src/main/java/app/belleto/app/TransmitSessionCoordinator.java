package app.belleto.app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns the prepared and armed QSO drafts, the active transmit cancellation
 * token and the rearm request flag.
 */
final class TransmitSessionCoordinator {
    private volatile QsoDraft armedQsoDraft;
    private volatile QsoDraft preparedQso;
    private final AtomicReference<QsoTransmitCancellation> activeQsoTransmit =
            new AtomicReference<>();
    private final AtomicBoolean rearmAfterSupersede = new AtomicBoolean();

    QsoDraft prepared() {
        return preparedQso;
    }

    void prepare(QsoDraft draft) {
        synchronized (this) {
            preparedQso = draft;
        }
    }

    void discardPrepared() {
        preparedQso = null;
    }

    boolean clearPrepared(QsoDraft expectedDraft) {
        // Only clears when no draft is expected or the expected one is still prepared.
        synchronized (this) {
            // Compares by reference, so an equal but distinct draft does not match. Returns true
            // only when a draft was actually removed.
            if (expectedDraft != null && preparedQso != expectedDraft) return false;
            boolean cleared = preparedQso != null;
            preparedQso = null;
            return cleared;
        }
    }

    QsoDraft armed() {
        return armedQsoDraft;
    }

    QsoTransmitCancellation active() {
        return activeQsoTransmit.get();
    }

    /** Records the armed draft and its cancellation token. */
    void arm(QsoDraft draft, QsoTransmitCancellation cancellation) {
        // These are two separate writes, so a reader may briefly see the new draft with the old
        // token.
        armedQsoDraft = draft;
        activeQsoTransmit.set(cancellation);
    }

    void replaceArmed(QsoDraft draft) {
        armedQsoDraft = draft;
    }

    void clearArmed() {
        armedQsoDraft = null;
    }

    /**
     * Releases a matching armed and active signal. A mismatch means another
     * token has replaced this one, so neither field is touched.
     */
    boolean finish(QsoTransmitCancellation cancellation) {
        // The comparison is by reference. finish(null) succeeds when nothing is active and still
        // clears the armed draft.
        if (!activeQsoTransmit.compareAndSet(cancellation, null)) return false;
        armedQsoDraft = null;
        return true;
    }

    void requestRearm() {
        rearmAfterSupersede.set(true);
    }

    void setRearmRequested(boolean requested) {
        rearmAfterSupersede.set(requested);
    }

    void cancelRearm() {
        rearmAfterSupersede.set(false);
    }

    boolean rearmRequested() {
        return rearmAfterSupersede.get();
    }

    boolean consumeRearmRequest() {
        // Reads and clears in one atomic step, so only one caller sees true per request.
        return rearmAfterSupersede.getAndSet(false);
    }

    /** True while a draft is prepared or a transmit is active. */
    boolean hasWork() {
        return preparedQso != null || activeQsoTransmit.get() != null;
    }

    /** Cancels any active transmit and clears all session state. */
    void reset() {
        // Taking the token atomically means a racing finish and reset cannot both act on it, so it
        // is canceled at most once.
        QsoTransmitCancellation cancellation = activeQsoTransmit.getAndSet(null);
        if (cancellation != null) cancellation.cancel("Transmit session reset");
        preparedQso = null;
        armedQsoDraft = null;
        rearmAfterSupersede.set(false);
    }
}
