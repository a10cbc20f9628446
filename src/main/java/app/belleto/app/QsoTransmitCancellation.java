/*
 * Shares cancel and draft-replacement state between a transmit worker thread and other threads.
 * cancel sets a flag and interrupts the attached worker, and attach interrupts at once if cancel
 * came first, so a cancel is acted on whichever call runs first. A replacement draft moves from
 * pending (requestReplacement) to applying (takeReplacement) to current (markReplacementApplied).
 * latestDraft returns the newest stage present.
 */
package app.belleto.app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class QsoTransmitCancellation {
    private volatile Thread worker;
    private final AtomicBoolean canceled = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicReference<String> reason = new AtomicReference<>();
    private final AtomicReference<QsoDraft> currentDraft = new AtomicReference<>();
    private final AtomicReference<QsoDraft> pendingReplacement = new AtomicReference<>();
    private final AtomicReference<QsoDraft> applyingReplacement = new AtomicReference<>();

    void attach(Thread worker) {
        this.worker = worker;
        // Covers a cancel that arrived before the worker was attached.
        if (canceled.get() && worker != null) worker.interrupt();
    }

    void cancel(String message) {
        if (message != null && !message.trim().isEmpty()) {
            // Only the first non-blank reason is kept, trimmed; later reasons are ignored.
            reason.compareAndSet(null, message.trim());
        }
        canceled.set(true);
        // The volatile field is read once, so the null check and the interrupt use the same
        // thread.
        Thread current = worker;
        if (current != null) current.interrupt();
    }

    boolean isCanceled() {
        return canceled.get();
    }

    void markStarted() {
        started.set(true);
    }

    boolean hasStarted() {
        return started.get();
    }

    void setCurrentDraft(QsoDraft draft) {
        currentDraft.set(draft);
    }

    QsoDraft currentDraft() {
        return currentDraft.get();
    }

    void requestReplacement(QsoDraft draft) {
        if (draft != null) pendingReplacement.set(draft);
    }

    QsoDraft takeReplacement() {
        QsoDraft draft = pendingReplacement.getAndSet(null);
        if (draft != null) applyingReplacement.set(draft);
        return draft;
    }

    void markReplacementApplied(QsoDraft draft) {
        if (draft == null) return;
        currentDraft.set(draft);
        // Clears the applying slot only if it still holds this draft, so a newer draft taken in
        // between is not erased.
        applyingReplacement.compareAndSet(draft, null);
    }

    boolean hasPendingReplacement() {
        return pendingReplacement.get() != null;
    }

    /**
     * Precedence is pending, then applying, then current: with both a pending and a current draft
     * present, the pending one is returned.
     */
    QsoDraft latestDraft() {
        QsoDraft pending = pendingReplacement.get();
        if (pending != null) return pending;
        QsoDraft applying = applyingReplacement.get();
        return applying != null ? applying : currentDraft.get();
    }

    String reason() {
        String value = reason.get();
        return value == null ? "QSO transmit canceled" : value;
    }
}
