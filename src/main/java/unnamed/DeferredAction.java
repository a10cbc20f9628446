/*
 * Packs one deferred UI or background step into a single Runnable. The integer kind selects which
 * case of run() executes, and target, value and payload carry that case's receiver, int argument
 * and object argument, which are cast back to their real types only when run() executes. Kinds 0
 * to 13 have their own cases and any larger kind falls to the page-selection default. The log-only
 * constructor encodes a log kind as a negative kind, which run() routes to logOnly. onFailure
 * turns the same kind into either an operator log line or a diagnostic warning.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.Collections;
import java.util.Locale;

public final class DeferredAction implements Runnable {
    /**
     * Non-negative values select a switch case in run(), and negative values are decoded by
     * logOnly.
     */
    public final int kind;
    /**
     * Its runtime type must match the cast made by the chosen kind, or run() throws
     * ClassCastException.
     */
    public final Object target;
    /**
     * The int argument. Its meaning depends on kind, for example a TX offset, seek-bar progress,
     * request code, spotter generation or sequence base.
     */
    public final int value;
    /**
     * The object argument, cast by the chosen kind to the type that case needs.
     */
    public final Object payload;

    public DeferredAction(Object target, int value, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the constructor above, with value and payload swapped in the
     * parameter list; overload resolution picks a constructor by argument types.
     */
    public DeferredAction(Object target, Object payload, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.value = value;
    }

    /**
     * The log-only shape used by the QSO action panel: logKind 0 logs a skipped automatic caller,
     * 1 a rejected closeout retry, 2 a failed closeout preparation and any other a failed CQ
     * auto-start. It is kept apart from the kinds above by a negative kind (-1 - logKind).
     */
    public DeferredAction(QsoActionPanel target, CqMessage owner, int logKind) {
        // Math.max turns a negative logKind into 0, so the encoded kind is at most -1. For
        // example, logKind 0 gives kind -1 and logKind 3 gives -4, while value keeps the unclamped
        // logKind.
        this.kind = -1 - Math.max(0, logKind);
        this.target = target;
        this.payload = owner;
        this.value = logKind;
    }

    @Override
    public void run() {
        // Decodes the log kind again; for example, kind -3 gives log kind 2.
        if (kind < 0) {
            logOnly(-1 - kind);
            return;
        }
        switch (kind) {
            // TX offset change. While the activity's offset lock is held, only cacheAction[0] is
            // set and no refresh is requested. Otherwise a refresh is requested with a single
            // phase entry carrying the offset.
            case 0 -> {
                ClockHost host = (ClockHost) target;
                boolean[] cacheAction = ((boolean[]) payload);
                int offset = value;
                MainActivity activity = ((MainActivityBridge) host.bridge).activity;

                if (activity.offsetLock.locked) {
                    cacheAction[0] = true;
                } else {
                    host.requestRefresh("TX offset change",
                            Collections.singletonList(new PhaseInfo(1, offset, false)), true);
                }
            }
            // Reports the CQ session as stopped with code 0, the source taken from value and the
            // controller's status message as it stands now.
            case 1 -> {
                AutoCqController2 controller = (AutoCqController2) target;
                CqTransmitSession context = (CqTransmitSession) payload;
                int source = value;

                context.onStopped(0, source, controller.statusMessage, false);
            }

            // Moves the level seek bar. channel is set first, and closed is true only while
            // setProgress runs; it is false again before the level listener receives the same
            // progress.
            case 2 -> {
                SeekBarModeListener listener = (SeekBarModeListener) target;
                int progress = value;
                AutomationLevelListener levelListener = (AutomationLevelListener) payload;

                AudioLevelMeter meter = (AudioLevelMeter) listener.host;
                meter.channel = progress;

                meter.closed = true;

                ((SeekBar) meter.device).setProgress(progress);

                meter.closed = false;

                levelListener.accept(progress);
            }

            // Delivers an immediate result for a request code; a code with no registered key is
            // ignored. If the key has no live callback, the result is parked in results and the
            // key leaves pending. If it has one, the result is delivered only when the key is
            // found in delivered, and remove() also clears it, so a second delivery for the key is
            // skipped.
            case 3 -> {
                ComponentState mgr = (ComponentState) target;
                int mask = value;
                Object item = ((ImmediateResult) payload).value;
                String key = (String) mgr.keys.get(mask);
                if (key != null) {
                    ActivityResultRegistryEntry config = (ActivityResultRegistryEntry) mgr.configs.get(key);
                    ResultCallback callback = config != null ? config.callback : null;
                    if (callback == null) {
                        mgr.pending.remove(key);
                        mgr.results.put(key, item);
                    } else {
                        if (mgr.delivered.remove(key)) {
                            callback.onResult(item);
                        }
                    }
                }
            }

            // Turns a failed IntentSender launch into a RESULT_CANCELED result under the same
            // request code, with the exception attached to the fill-in intent.
            case 4 -> {
                ComponentState state = (ComponentState) target;
                int requestCode = value;
                IntentSender.SendIntentException e = ((IntentSender.SendIntentException) payload);

                Intent fillIn = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e);

                state.dispatchResult(requestCode, Activity.RESULT_CANCELED, fillIn);
            }

            // Forwards the mask and value unchanged to the effort seek bar's value listener.
            case 5 -> {
                DecoderSettingsView view = (DecoderSettingsView) target;
                int customMask = value;
                Object item = payload;
                ((ValueListener) view.effortSeekBar).notifyChanged(customMask, item);
            }

            // setLayoutParams is called again after the height is changed, because mutating the
            // params object alone does not make the view lay itself out again.
            case 6 -> {
                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) target;
                int height = value;
                View view = (View) payload;
                params.height = height;
                view.setLayoutParams(params);
            }

            // After a history import, a positive termProgress archives any pending call, refreshes
            // the display and starts background uploads. The callback receives termProgress in
            // every case, including zero or negative.
            case 7 -> {
                RadioOperatingController controller = (RadioOperatingController) target;
                int termProgress = value;
                HistoryImportConsumer callback = (HistoryImportConsumer) payload;
                MainActivityBridge bridge = (MainActivityBridge) controller.third;


                MainActivity host = bridge.activity;

                if (termProgress > 0) {
                    // The pending call is the start still waiting for the transmitter (the QSO
                    // recorder's); it is dropped with its reason kept, as archive does.
                    QsoRecorder recorder = host.qsoRecorder;
                    if (!recorder.pendingCall().isEmpty()) {
                        recorder.archive(Clock.nowMillis(), "history reconciled");
                    }
                    ((ActivityBinding) host.services.refresher).refresh();
                    bridge.startBackgroundUploads();
                }
                callback.accept(termProgress);
            }

            // Posts a spot. Success and failure both apply their state only under the spotter's
            // lock, and both persist the state afterwards.
            case 8 -> {
                PotaAutoSpotter autoSpotter = (PotaAutoSpotter) target;
                PotaSpot receipt = (PotaSpot) payload;
                int expectedGeneration = value;

                try {
                    // The post runs outside the lock, so a failed post takes the retry path.
                    autoSpotter.stateStore.uploadPotaSpot(receipt);

                    synchronized (autoSpotter) {
                        // Results are dropped if the generation changed or the spotter was closed
                        // while the post was running.
                        if (expectedGeneration != autoSpotter.generation || autoSpotter.closed) {
                            return;
                        }

                        // postInFlight is cleared only when the result is applied; a stale result
                        // returns above and leaves it unchanged.
                        autoSpotter.postInFlight = false;
                        autoSpotter.lastSuccessMs = autoSpotter.clock.logger.nowMs();
                        // The next attempt is 1,500,000 ms, that is 25 minutes, after the
                        // successful post.
                        autoSpotter.nextAttemptMs = autoSpotter.lastSuccessMs + 1_500_000L;
                        autoSpotter.retryPending = false;
                        // Remembers the key string of the posted spot along with the spot itself.
                        autoSpotter.lastSignature = receipt.toKeyString();
                        autoSpotter.lastSpot = receipt;
                        autoSpotter.statusText = "Active";

                        autoSpotter.logger.logMessage("POTA auto-spot posted: " + receipt.toKeyString());

                        autoSpotter.persistState();
                    }
                } catch (Exception | LinkageError error) {
                    synchronized (autoSpotter) {
                        if (expectedGeneration != autoSpotter.generation || autoSpotter.closed) {
                            return;
                        }

                        autoSpotter.postInFlight = false;
                        // A failure schedules a retry 60,000 ms (one minute) from now, and the
                        // error message is shown in the status text.
                        autoSpotter.nextAttemptMs = autoSpotter.clock.logger.nowMs() + 60_000L;
                        autoSpotter.retryPending = true;
                        autoSpotter.statusText = "Retrying · " + error.getMessage();

                        autoSpotter.logger.logMessage("POTA auto-spot failed: " + error.getMessage());

                        autoSpotter.persistState();
                    }
                }

            }

            // Updates the status only if the panel still shows the same status view that was
            // captured when the action was created; a replaced or cleared view is left alone.
            case 9 -> {
                QrzPanel container = (QrzPanel) target;
                TextView statusView = (TextView) payload;
                int queued = value;

                TextView activeStatus = (TextView) container.statusView;

                if (activeStatus != null && activeStatus == statusView) {
                    // queued both selects the plural form and fills the format argument.
                    activeStatus.setText(((Activity) container.context).getResources().getQuantityString(R.plurals.qrz_backfill_queued, queued, queued));
                    container.refreshButtons();
                }
            }

            // The sequence passed on is one more than value; for example, value 4 starts deferred
            // TX as sequence 5.
            case 10 -> {
                RuntimeServiceHub services = (RuntimeServiceHub) target;
                PreparedQso prepared = (PreparedQso) payload;
                int sequenceNumber = value + 1;
                services.startDeferredTx(sequenceNumber, prepared);
            }

            // Logs why a CQ response auto-start is waiting, with the worker's liveness and the
            // clock's TX lock read at the moment of logging.
            case 11 -> {
                QsoActionPanel actions = (QsoActionPanel) target;
                String source = (String) payload;
                int holdReason = value;
                MainActivityBridge bridge = (MainActivityBridge) actions.host;

                bridge.logByKind("CQ response auto-start waiting for CQ cleanup: source="
                        + source + " attempt=" + holdReason
                        + " cqWorkerAlive=" + ((TxCoordinator) actions.queueButton).worker.isWorkerAlive()
                        + " txLocked=" + bridge.activity.services.clock.isTxLocked());
            }

            // Logs a cancelled auto-start. The status name is lower-cased with Locale.US so the
            // text does not depend on the device locale, and the PTT deadline is taken from the
            // token's limit.
            case 12 -> {
                QsoActionPanel actions = (QsoActionPanel) target;
                BoundedQueue holdToken = (BoundedQueue) payload;
                int holdReason = value;

                ((MainActivityBridge) actions.host).logByKind("CQ response auto-start canceled: reason="
                        + CodeUtils.sessionStatusName(holdToken.capacity).toLowerCase(Locale.US)
                        + " attempts=" + holdReason
                        + " pttDeadline=" + QsoActionPanel.formatUtcTime(holdToken.limit));
            }

            // Feeds the reading to the monitor first. Then, if the reading reports SWR lock, the
            // current radio status is rebuilt with that flag set.
            case 13 -> {
                // The target is the TX watchdog's power/SWR monitor.
                PowerSwrMonitor powerMonitor = (PowerSwrMonitor) target;
                MeterReadings reading = (MeterReadings) payload;
                int token = value;

                powerMonitor.update(token, reading);

                // Boolean.TRUE.equals treats a null swrLock as not locked without unboxing.
                if (reading != null && Boolean.TRUE.equals(reading.swrLock)) {
                    RadioStatus2 current = powerMonitor.rig.getState();
                    if (current != null) {
                        ReceiveHostAdapter listener = powerMonitor.listener;
                        // Copies every field of the current status except the sixth, which becomes
                        // TRUE, and applies the result through the clock coordinator.
                        RadioStatus2 next = new RadioStatus2(
                                current.model,
                                current.frequency,
                                current.mode,
                                current.variant,
                                current.transmitting,
                                Boolean.TRUE,
                                current.details,
                                current.verification);

                        ClockHost coordinator = listener.activity.services.clock;
                        coordinator.applyRadioStatus(next);
                    }
                }
            }

            // Any kind not listed above selects a workspace page. A SPOTS request is redirected to
            // OPERATE, and stepIndex is taken from value.
            default -> {
                WorkspaceController controller = (WorkspaceController) target;
                PageType group = (PageType) payload;
                int index = value;
                // Fails with NullPointerException on a null controller before any field changes.
                controller.getClass();

                controller.requested = group == PageType.SPOTS ? PageType.OPERATE : group;
                controller.stepIndex = index;

            }
        }
    }

    /**
     * Runs when run() threw a RuntimeException or LinkageError. The QSO panel's kinds report it in
     * the operator log they already write to; the others warn.
     */
    public void onFailure() {
        // For example, kind -2 is logged as kind=log-1 and kind 8 as kind=8.
        String message = "Deferred action failed: kind=" + (kind < 0 ? "log-" + (-1 - kind) : String.valueOf(kind));
        // Negative kinds and kinds 11 and 12 all carry a QsoActionPanel target, so their failure
        // goes to that panel's host log; every other kind goes to a diagnostic warning.
        if (kind < 0 || kind == 11 || kind == 12) {
            ((MainActivityBridge) ((QsoActionPanel) target).host).logByKind(message);
        } else {
            Diagnostics.warn(message);
        }
    }

    /**
     * Reads back the panel and CQ message that the log-only constructor stored in target and
     * payload.
     */
    private void logOnly(int logKind) {
        QsoActionPanel panel = (QsoActionPanel) this.target;
        CqMessage owner = (CqMessage) this.payload;
        MainActivityBridge host = (MainActivityBridge) panel.host;
        switch (logKind) {
            case 0:
                host.logByKind("Automatic caller skipped: call=" + owner.call + " reason=activation-duplicate");
                return;
            case 1: {
                StringBuilder builder = new StringBuilder("Inbound closeout retry rejected by workflow boundary: call=");
                builder.append(owner.call);
                builder.append(" phase=");
                // Includes the name of the session's current phase.
                builder.append(((QsoSession) panel.controller).getState().name());
                builder.append(" alreadyWorked=");
                // The queue's worked set answers under the queue's own lock.
                boolean alreadyWorked = ((QsoQueueManager) panel.callsignStore).isPriority(owner.call);
                builder.append(alreadyWorked);
                host.logByKind(builder.toString());
                return;
            }
            case 2:
                host.logByKind("Inbound closeout retry failed to prepare: call=" + owner.call);
                return;
            default:
                host.logByKind("CQ response auto-start failed to prepare target=" + owner.call
                        + "; response candidates retained for the next decode stage");
        }
    }
}
