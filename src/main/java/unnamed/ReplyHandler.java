/*
 * Acts as a callback whose behavior is chosen by caseIndex. Each branch casts the four stored
 * references and the accepted value to the types that branch expects, so a handler built with
 * mismatched arguments fails with a ClassCastException. The branches cover ending an activation,
 * dialog and logbook updates, refreshing a record list, finishing a QSO completed by a late reply,
 * confirming recovery writes, and mapping log commit codes. Case 1 chains into case 0 by building
 * a second handler for the settings run it starts. Any Throwable, checked or not, leaves accept
 * through rethrowUnchecked.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class ReplyHandler implements Consumer, RecoveryCallback {
    public final int caseIndex;
    public final Object owner;
    public final Object extra;
    public final Object target;
    public final Object callback;

    /**
     * Builds a case-1 handler. Its parameter order is target, extra, callback, unlike the general
     * constructor's target, callback, extra.
     */
    public ReplyHandler(ActivationController owner, Activation target, Activation extra, DispatchRunnable4 callback) {
        this.caseIndex = 1;
        this.owner = owner;
        this.target = target;
        this.extra = extra;
        this.callback = callback;
    }

    public ReplyHandler(MultiViewAdapter owner, ArrayList extra, QsoRecord2 target, Runnable callback) {
        this.caseIndex = 5;
        this.owner = owner;
        this.extra = extra;
        this.target = target;
        this.callback = callback;
    }

    /**
     * The caller picks the branch here; any value outside 0 to 8 selects the default parking
     * branch.
     */
    public ReplyHandler(Object owner, Object target, Object callback, Object extra, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = owner;
        this.target = target;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public final void accept(Object o) {
        try {
            switch (this.caseIndex) {
                case 0: {
                    // Case 0 runs with the activation-end settings result. It clears closing on
                    // every exit, including when isOk or a later step throws, so a failure does
                    // not leave the controller marked as closing.
                    ActivationController controller = (ActivationController) this.owner;
                    Activation activation = (Activation) this.target;
                    DispatchRunnable4 onEnded = (DispatchRunnable4) this.callback;
                    ArrayList entries = (ArrayList) this.extra;
                    SettingsResult envelope = (SettingsResult) o;
                    MainActivityBridge host = (MainActivityBridge) controller.host;
                    boolean successful;

                    try {
                        successful = envelope.isOk();
                    } catch (Throwable e) {
                        controller.closing = false;
                        throw e;
                    }

                    Object value = envelope.value;
                    try {
                        // Both the envelope and the inner lookup must succeed. If the envelope
                        // failed, the toast uses the fixed retry text; if only the lookup failed,
                        // it shows the lookup's own error.
                        if (successful && ((LookupResult) value).isSuccess()) {
                            Activation saved = ((LookupResult) value).value;
                            controller.finishActivation(activation, saved);
                            // closing is cleared before onEnded runs and the export prompt opens,
                            // ahead of the reset at the end of the case.
                            controller.closing = false;
                            onEnded.run();
                            host.promptAdifExport(saved, entries);
                        } else {
                            host.showShortToast(envelope.isOk() ? ((LookupResult) value).error
                                    : "Activation closeout settings could not be saved; retry End activation.");
                        }
                    } catch (Throwable e) {
                        controller.closing = false;
                        throw e;
                    }

                    controller.closing = false;
                    return;
                }
                case 1: {
                    ActivationController controller = (ActivationController) this.owner;
                    Activation activation = (Activation) this.target;
                    Activation ended = (Activation) this.extra;
                    DispatchRunnable4 onEnded = (DispatchRunnable4) this.callback;
                    Boolean stored = (Boolean) o;
                    MainActivityBridge host = (MainActivityBridge) controller.host;
                    // A null or false store result ends the closeout here and leaves the
                    // activation active; only Boolean.TRUE continues.
                    if (!Boolean.TRUE.equals(stored)) {
                        controller.closing = false;
                        host.showShortToast("Activation closeout could not be stored · activation remains active");
                    } else {
                        ArrayList entries;
                        // If loading the activation's entries fails, closing is cleared and the
                        // message is shown. On success closing stays set; the case-0 handler
                        // passed to execute clears it.
                        try {
                            String activationId = activation.activationId;
                            entries = host.activity.runtimeServices.findEntriesByCall(activationId);
                        } catch (RuntimeException | LinkageError e) {
                            controller.closing = false;
                            host.showShortToast("Activation closeout failed: " + e.getMessage());
                            return;
                        }

                        ((SettingsTaskRunner) controller.detail).execute("activation-end", new CloseoutTask(controller, ended, 1), new ReplyHandler(controller, activation, onEnded, entries, 0), new ActionConsumer(0, controller, activation));
                    }

                    return;
                }
                case 2: {
                    DialogHandle dialogHandle = (DialogHandle) this.owner;
                    AlertDialog dialog = (AlertDialog) this.target;
                    View view = (View) this.callback;
                    DecoderSettingsView settingsView = (DecoderSettingsView) this.extra;
                    Outcome outcome = (Outcome) o;
                    // Hands the outcome and the dialog views to a CheckTask run on the activity's
                    // UI thread instead of touching the views here.
                    dialogHandle.activity.runOnUiThread(new CheckTask(dialogHandle, dialog, view, outcome, settingsView, 4));
                    return;
                }
                case 3: {
                    MainActivityBridge bridge = (MainActivityBridge) this.owner;
                    TransmitState state = (TransmitState) this.target;
                    QsoContact contact = (QsoContact) this.callback;
                    PreparedQso prepared = (PreparedQso) this.extra;
                    Throwable error = (Throwable) o;
                    // Hands the stored transmit state, contact and prepared request to postRadio
                    // as a CallbackTask.
                    bridge.postRadio(new CallbackTask(bridge, state, contact, prepared, 6));
                    return;
                }
                case 4: {
                    LogbookView logbookView = (LogbookView) this.owner;
                    TextView textView = (TextView) this.target;
                    DispatchRunnable onShown = (DispatchRunnable) this.callback;
                    View button = (Button) this.extra;
                    String text = (String) o;
                    // The text is dropped when the summary scope is closed or the view has left
                    // its window. In that case onShown does not run and the button is not enabled.
                    if (!((ScopedTasks) logbookView.summary).isClosed() && textView.isAttachedToWindow()) {
                        textView.setText(text);
                        onShown.run();
                        button.setEnabled(true);
                    }

                    return;
                }
                case 5: {
                    BaseAdapter adapter = (MultiViewAdapter) this.owner;
                    ArrayList records = (ArrayList) this.extra;
                    QsoRecord2 original = (QsoRecord2) this.target;
                    Runnable onUpdated = (Runnable) this.callback;
                    QsoRecord2 updated = (QsoRecord2) o;

                    // Replaces only the first non-null record that isSameRecord matches. If none
                    // matches, the list is unchanged but is still re-sorted and the adapter is
                    // notified.
                    for (int i = 0; i < records.size(); ++i) {
                        QsoRecord2 record = (QsoRecord2) records.get(i);
                        if (record != null && record.isSameRecord(original)) {
                            records.set(i, updated);
                            break;
                        }
                    }

                    records.sort(new EntryComparator(9));
                    adapter.notifyDataSetChanged();
                    if (onUpdated != null) {
                        onUpdated.run();
                    }

                    return;
                }
                case 6: {
                    RuntimeServiceHub hub = (RuntimeServiceHub) this.owner;
                    LoggedQsoRef sweep = (LoggedQsoRef) this.target;
                    QsoRecord2 record = (QsoRecord2) this.callback;
                    CallDirection direction = (CallDirection) this.extra;
                    TaggedMessage message = (TaggedMessage) o;
                    // Code 5 marks a failed log write. Every other code counts as logged,
                    // including 3 for a suppressed duplicate and 4 for a skipped repeat.
                    boolean logged = message.code != 5;

                    MainActivity activity = ((MainActivityBridge) hub.target).activity;
                    if (logged) {
                        QsoTransmitter transmitter = activity.qsoTransmitter;
                        String callsign = record.callsign;
                        boolean canceledTx = false;
                        // With a sweep reference, a prepared transmission aimed at the same
                        // callsign, compared ignoring case, is canceled with the reason "QSO
                        // completed before PTT". prepared is non-null only when state is, so the
                        // lock on state is always taken on a real object.
                        if (sweep != null) {
                            TransmitState state = transmitter.session.slot.getResult();
                            PreparedQso prepared;
                            if (state == null) {
                                prepared = null;
                            } else {
                                prepared = (PreparedQso) state.lastRequest.get();
                            }

                            boolean canceled = false;
                            if (prepared != null && callsign != null && prepared.target.callsign.equalsIgnoreCase(callsign)) {
                                // Checking canceled under the state lock means only the call that
                                // flips it sees canceled as true, so this path releases the slot
                                // at most once.
                                synchronized (state) {
                                    if (!state.canceled.get()) {
                                        state.cancel("QSO completed before PTT");
                                        canceled = true;
                                    }
                                }

                                // Only a transmission canceled here is released
                                if (canceled) {
                                    transmitter.session.slot.release(prepared);
                                }
                            }

                            QsoSession workflow = transmitter.qsoWorkflow;
                            // The QSO is marked logged under the workflow lock. canceledTx copies
                            // canceled, so the file log below reports only a cancel made by this
                            // call.
                            synchronized (workflow) {
                                workflow.services.markQsoLogged(sweep);
                                canceledTx = canceled;
                            }
                        }

                        if (canceledTx) {
                            ((MainActivityBridge) hub.target).logInfoToFile("Completed QSO canceled its unkeyed TX: call=" + record.callsign);
                        }

                        MainActivityBridge bridge = (MainActivityBridge) hub.target;
                        StringBuilder builder = new StringBuilder("Late reply completed the suspended QSO with ").append(record.callsign);
                        int code = message.code;
                        // For example, code 3 gives the duplicate-suppressed sentence, code 4 the
                        // repeat-skipped one, and any other logged code, such as 0, gives "QSO
                        // logged."
                        bridge.logMessage(builder.append(code == 3 ? "; activation duplicate suppressed, no log entry added."
                                : code == 4 ? "; recent automatic repeat skipped." : "; QSO logged.").toString());
                        ((MainActivityBridge) hub.target).logInfoToFile("Late reply completed suspended QSO: call=" + record.callsign + " mode=" + record.mode.label + " origin=" + direction.label + " result=" + EnumCodes.commitStatusName(message.code));
                    } else {
                        QsoCompletionController completion = activity.completionController;
                        DecodeQueue logStore = (DecodeQueue) completion.logStore;
                        Descriptor descriptor;
                        // After a failed write, the descriptor is built under the log store's lock
                        // with an empty third argument. startDecode then receives it, and both
                        // logs say the confirmation is still pending.
                        synchronized (logStore) {
                            descriptor = logStore.buildDescriptor(record, direction, "");
                        }

                        completion.startDecode(record, descriptor);
                        completion.callback.logMessage("Log write failed for " + record.callsign + "; confirmation remains pending while operation continues.");
                        completion.callback.logByKind("QSO log deferred without blocking operation: call=" + record.callsign + " mode=" + record.mode.label + " origin=" + direction.label);
                        ((MainActivityBridge) hub.target).logMessage("Late reply completed " + record.callsign + ", but its log write is pending.");
                    }

                    return;
                }
                case 7: {
                    QsoCompletionController controller = (QsoCompletionController) this.owner;
                    AtomicBoolean handled = (AtomicBoolean) this.target;
                    SessionAdapter adapter = (SessionAdapter) this.callback;
                    QsoRecord2 record = (QsoRecord2) this.extra;
                    ConfirmationTag tag = (ConfirmationTag) o;
                    DecodeQueue logStore = (DecodeQueue) controller.logStore;
                    // Only the first reply flips handled; later replies sharing the same flag do
                    // nothing. A SAVED tag clears the pending entry. A null or other tag posts a
                    // recovery report to the UI when canRetry allows it, and otherwise leaves the
                    // entry pending.
                    if (handled.compareAndSet(false, true)) {
                        if (tag != null && tag.status == SaveOutcome.SAVED) {
                            logStore.clearPending(adapter);
                        } else if (logStore.canRetry(adapter)) {
                            String report = controller.reportRecoveryFailure(record, tag == null ? "recovery write not confirmed" : tag.label);
                            // If posting the report throws, the pending entry is cleared before
                            // the error propagates, so it is not left waiting on a report that
                            // never ran.
                            try {
                                controller.callback.postToUi(new OperatorTaskRunnable(controller, adapter, report, 14));
                                return;
                            } catch (RuntimeException | LinkageError e) {
                                logStore.clearPending(adapter);
                                throw e;
                            }
                        }
                    }

                    return;
                }
                case 8: {
                    DecodeQueue logStore = (DecodeQueue) this.owner;
                    QsoRecord2 record = (QsoRecord2) this.target;
                    LogEntryOptions options = (LogEntryOptions) this.callback;
                    ResultHandler handler = (ResultHandler) this.extra;
                    TaggedMessage message = (TaggedMessage) o;
                    int code = message.code;
                    // Maps the commit code to a result kind. A logged code gives 7 when the
                    // options are persistent and 6 otherwise. Code 5 first persists the record
                    // with the message, then gives 5 or 4 with strict false and no options. For
                    // example, persistent options with code 5 give kind 5.
                    if (code != 5) {
                        handler.accept(new Range2(options.persistent ? 7 : 6, code, message.strict, message.options));
                    } else {
                        logStore.persist(record, options.direction, message.message);
                        handler.accept(new Range2(options.persistent ? 5 : 4, message.code, false, null, message.message));
                    }

                    return;
                }
                default: {
                    Object lock = this.owner;
                    boolean[] ready = (boolean[]) this.target;
                    TaggedMessage[] slot = (TaggedMessage[]) this.callback;
                    ReplyHandler next = (ReplyHandler) this.extra;
                    TaggedMessage message = (TaggedMessage) o;

                    // Until ready, the result is parked in the slot instead of being forwarded
                    synchronized (lock) {
                        if (!ready[0]) {
                            // Only one message is kept; a later one that arrives before ready
                            // overwrites slot[0].
                            slot[0] = message;
                            return;
                        }
                    }

                    // Forwarding happens after the lock is released, so next runs without holding
                    // lock.
                    next.accept(message);
                    return;
                }
            }
        } catch (Throwable e) {
            // Checked exceptions leave accept unwrapped, exactly as thrown.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets any Throwable
     * be thrown without a throws clause. The method never returns; its return type only lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
