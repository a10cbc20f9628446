/*
 * Dispatches one of two callbacks, chosen by the constructor used, and accept casts the stored
 * fields back to that constructor's types. In mode 0 it takes a TxTrace after a transmission. It
 * releases the opportunity in the session stats and, when a transmission id is present, posts a
 * QsoRecordUpdater to the activity dispatcher under "qso-tx-outcome". In mode 1 it takes a
 * station-save Outcome, and only the first call on the shared AtomicBoolean proceeds. It stores
 * the saved values when this save is still the latest, then hands the outcome to the wrapped
 * consumer.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ActionConsumer2 implements Consumer {
    /**
     * 0 from the transmit-outcome constructor, 1 from the station-save one; any other value also
     * takes the station-save branch.
     */
    public final int mode;
    public final Object context;
    public final Object subject;
    public final Object guard;
    /**
     * Holds a String id in mode 0 and an AtomicReference in mode 1; both are Serializable, which
     * is why this type fits either.
     */
    public final Serializable payload;
    public final Object target;
    /**
     * Mode 0 passes it on to the record updater; mode 1 compares it with the panel's current save
     * sequence.
     */
    public final long sequence;

    public ActionConsumer2(QsoTransmitter context, Opportunity subject, ReleaseToken guard, String payload, PreparedQso target, long sequence) {
        mode = 0;
        this.context = context;
        this.subject = subject;
        this.guard = guard;
        this.payload = payload;
        this.target = target;
        this.sequence = sequence;
    }

    public ActionConsumer2(
            StationSetupPanel context, AtomicBoolean subject, long sequence, BooleanSupplier guard,
            AtomicReference payload, Consumer target) {
        mode = 1;
        this.context = context;
        this.subject = subject;
        this.sequence = sequence;
        this.guard = guard;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        switch (mode) {
            case 0 -> {
                QsoTransmitter transmitter = (QsoTransmitter) context;
                Opportunity opportunity = (Opportunity) subject;
                ReleaseToken token = (ReleaseToken) guard;
                String txId = (String) payload;
                PreparedQso qso = (PreparedQso) target;
                long sequenceNumber = sequence;
                TxTrace trace = (TxTrace) o;

                // Errors from the stats release are swallowed, so the outcome below is still
                // queued.
                if (opportunity != null) {
                    try {
                        transmitter.session.stats.release(
                                opportunity,
                                token.id,
                                trace.audio
                        );
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                // An empty id means there is no record to update, so nothing is posted.
                if (!txId.isEmpty()) {
                    AppSupport support = transmitter.qsoContext;
                    String text = qso.target.text;
                    FtMode ftMode = qso.target.mode;
                    // Elapsed time is read when the callback runs, not when the transmission was
                    // prepared.
                    long elapsed = support.getElapsed();
                    MainActivityBridge bridge = (MainActivityBridge) support.primary;
                    try {
                        QsoRecordUpdater task = new QsoRecordUpdater(trace, sequenceNumber, bridge, text, ftMode, txId, elapsed);
                        ActivityBinding binding = (ActivityBinding) bridge.activity.controllers.mainBinding;
                        // post returns false when the dispatcher cannot take work, and that case
                        // is logged with the id; a thrown error is instead logged by class name
                        // below.
                        if (!binding.bridge.activity.dispatcher.post(
                                new DispatchRunnable5(binding, task, "qso-tx-outcome", 1), "qso-tx-outcome")) {
                            bridge.logWarning("QSO TX outcome queue unavailable: id=".concat(txId));
                        }
                    } catch (RuntimeException | LinkageError queueError) {
                        // The warning itself is guarded so a failing bridge cannot throw out of
                        // accept.
                        try {
                            bridge.logWarning("QSO TX outcome queue failed: ".concat(queueError.getClass().getSimpleName()));
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
            }
            default -> {
                StationSetupPanel panel = (StationSetupPanel) context;
                AtomicBoolean claimed = (AtomicBoolean) subject;
                BooleanSupplier supplier = (BooleanSupplier) guard;
                AtomicReference reference = (AtomicReference) payload;
                Consumer consumer = (Consumer) target;
                Outcome outcome = (Outcome) o;
                SessionAdapter adapter = panel.hostContext;
                // Later calls sharing the same flag do nothing at all, not even reaching the
                // consumer.
                if (claimed.compareAndSet(false, true)) {
                    // Cleared whether the save succeeded or failed.
                    panel.busy = false;
                    if (outcome.success) {
                        long saveSequence = panel.saveSequence;
                        // A newer save (this callback holding 4 while the panel is at 5) or a
                        // false supplier leaves lastValues unchanged, but the outcome is still
                        // forwarded.
                        if (sequence == saveSequence && supplier.getAsBoolean()) {
                            panel.lastValues = (List) reference.get();
                            try {
                                adapter.refreshRadioState();
                            } catch (RuntimeException | LinkageError refreshError) {
                                try {
                                    ((ActivityBinding) adapter.target).bridge.logMessage(
                                            "Station settings saved, but the screen could not refresh. Reopen My Station."
                                    );
                                } catch (RuntimeException | LinkageError ignored) {
                                    System.err.println(
                                            "Station settings display refresh failed: "
                                                    .concat(refreshError.getClass().getSimpleName())
                                    );
                                }
                            }
                        }
                    }
                    // Runs for success and failure alike, once per claimed flag.
                    consumer.accept(outcome);
                }
            }
        }
    }
}
