/*
 * Handles a click in one of thirteen dialog roles, chosen by kind: each branch casts owner and
 * data to the types its dialog was built with, then turns the click into an action on the main
 * activity's controllers. List dialogs use the clicked index i to pick an entry from data, and
 * button dialogs ignore it. The listener keeps no state of its own. State lives in the owners,
 * such as ActivationController.closing, which kind 3 sets before a closeout starts and clears when
 * that attempt ends. Each branch returns after its action, so only one runs per click.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.belleto.app.BelletoApplication;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * kind selects the branch in onClick. owner and data are untyped, so they must match the casts
     * of that branch, or onClick throws ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object data;

    public DialogClickListener2(int kind, Object owner, Object data) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Declared up front because kind 7 fills it inside the synchronized block and reads it
        // after. It stays null when the suspended QSO fails any check.
        CqMessage cqMessage = null;
        switch (this.kind) {
            // Kind 0 is a list dialog whose data holds the rows. The row at i is passed to the
            // owning consumer.
            case 0:
                ((Consumer) this.owner).accept((ActivationRecord) ((List) this.data).get(i));
                return;
            case 1:
                // The activation export prompt's "Export ADIF" (MainActivityBridge.promptAdifExport):
                // the owner is its SessionCoordinator, whose peer is the bridge.
                SessionCoordinator exportOwner = (SessionCoordinator) this.owner;
                // The prompt's activity list is handed on unchanged, tagged "activity".
                ArrayList activities = (ArrayList) this.data;
                ((ActivityBinding) ((MainActivityBridge) exportOwner.peer).activity.services.dispatcher).exportAdif(activities, "activity");
                return;
            // Kind 2 only logs that the export was deferred; nothing is exported here.
            case 2:
                SessionCoordinator deferOwner = (SessionCoordinator) this.owner;
                Activation deferredActivation = (Activation) this.data;
                MainActivityBridge exportBridge = (MainActivityBridge) deferOwner.peer;
                ProgramId program;
                // The activity part falls back to NORMAL when the activation or its program is
                // null. For example, an activation with no program logs "activity=NORMAL session="
                // followed by its session id.
                StringBuilder message = new StringBuilder("Activation ADIF export deferred: activity=").append((deferredActivation == null || (program = deferredActivation.program) == null) ? "NORMAL" : program.id).append(" session=");
                String sessionId = deferredActivation.sessionId;
                ((ActivityBinding) exportBridge.activity.services.dispatcher).log(message.append(sessionId).toString());
                return;
            // Kind 3 ends the current activation. A click while a closeout is running or while the
            // controller is active does nothing. It also returns silently when the activation is
            // not ready to close, closeout is blocked or the clock host is suppressed.
            case 3:
                AppSupport closeoutSupport = (AppSupport) this.owner;
                DispatchRunnable4 closeoutCallback = (DispatchRunnable4) this.data;
                MainActivityBridge closeoutBridge = (MainActivityBridge) closeoutSupport.secondary;
                ActivationController activationController = closeoutBridge.activity.activationController;
                if (!activationController.closing) {
                    if (!activationController.active) {
                        MainActivityBridge controllerHost = (MainActivityBridge) activationController.host;
                        Activation activeRecord = ((ActivityBinding) controllerHost.activity.controllers.activityBinding).currentActivation();
                        if (activeRecord.isReadyToClose() && !controllerHost.activity.operatingState.closeoutBlocked && !((ClockHost) controllerHost.activity.services.clock).isSuppressed()) {
                            // A running auto-CQ refuses the closeout and prompts the user to stop
                            // CQ first; nothing else changes.
                            if (controllerHost.activity.txController.autoCq.running) {
                                controllerHost.showMessage("Stop CQ before ending the activation.");
                            } else {
                                ManualSaveQueue saveQueue = ((BelletoApplication) controllerHost.activity.getApplication()).manualSaveQueue;
                                boolean noPendingSaves;
                                // The pending list is read while holding the queue's monitor. Any
                                // queued manual save makes the user wait before the closeout can
                                // start.
                                synchronized (saveQueue) {
                                    noPendingSaves = saveQueue.pending.isEmpty();
                                }
                                if (noPendingSaves) {
                                    // closing is set before any work, so a second click, which
                                    // checks closing first, does nothing while this attempt runs.
                                    // Each exit below clears it again: the UI callback, a refused
                                    // submit, or a thrown setup error.
                                    activationController.closing = true;
                                    try {
                                        controllerHost.showMessage("Ending activation · new QSOs are blocked until closeout finishes.");
                                        // The store closes the activation out at now off the UI thread
                                        // (CloseoutTask kind 1); the result reaches the controller on
                                        // the UI thread, and a closed activation dismisses the dialogs.
                                        Activation ending = activeRecord.closedAt(controllerHost.getClockMillis());
                                        Runnable closeout = () -> {
                                            LookupResult result;
                                            try {
                                                // A RuntimeException or LinkageError from the task
                                                // becomes a failed result. The UI callback below
                                                // then still runs, clears closing and shows the
                                                // error.
                                                result = (LookupResult) new CloseoutTask(activationController, ending, 1).call();
                                            } catch (RuntimeException | LinkageError e) {
                                                result = LookupResult.failure(e.getMessage());
                                            }
                                            // Copied to an effectively final local so the UI
                                            // lambda can capture it.
                                            LookupResult outcome = result;
                                            controllerHost.postToUi(() -> {
                                                // Cleared first on both outcomes, so after a failed
                                                // closeout the user can try again.
                                                activationController.closing = false;
                                                if (outcome.isSuccess()) {
                                                    activationController.finishActivation(activeRecord, outcome.value);
                                                    // Then the end's follow-ups, as the closeout's consumer runs them:
                                                    // the POTA QRT, the last call and the normal CQ message.
                                                    new ActionConsumer(0, activationController, activeRecord)
                                                            .accept(new SettingsResult(outcome, null));
                                                    // The caller's callback runs only after a successful
                                                    // closeout and its follow-ups.
                                                    closeoutCallback.run();
                                                } else {
                                                    controllerHost.showError("Activation closeout failed: " + outcome.error);
                                                }
                                            });
                                        };
                                        // When the scoped task runner refuses the task, it never
                                        // runs. So closing is reset here, and the error tells the
                                        // user the app is stopping.
                                        if (!controllerHost.activity.scopedTasks.submit(closeout, "activation-closeout")) {
                                            activationController.closing = false;
                                            controllerHost.showError("Activation closeout cannot start while BelleTo is stopping.");
                                        }
                                        return;
                                    } catch (RuntimeException | LinkageError e) {
                                        activationController.closing = false;
                                        controllerHost.showError("Activation closeout failed: " + e.getMessage());
                                        return;
                                    }
                                } else {
                                    controllerHost.showMessage("Wait for the manual QSO save before ending the activation.");
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                return;
            // Kind 4 picks an RX parity scope from a three-item list. An index outside 0 to 2 is
            // ignored; for example, i = 3 returns without acting.
            case 4:
                AudioSlotFinder audioSlotFinder = (AudioSlotFinder) this.owner;
                RxParityMode[] rxParityModes = (RxParityMode[]) this.data;
                if (i < 0 || i >= 3) {
                    return;
                }
                RxParityMode rxParityMode = rxParityModes[i];
                if (audioSlotFinder.canStartAnalysis()) {
                    // A null entry in the array falls back to BOTH.
                    if (rxParityMode == null) {
                        rxParityMode = RxParityMode.BOTH;
                    }
                    FtMode currentMode = ((ActivityBinding) audioSlotFinder.host.activity.services.dispatcher).currentMode();
                    int txOffset = ((MainPanelController) audioSlotFinder.host.activity.components.panel).getTxOffset();
                    // The analyzing flag and button state change before the dialog is shown and
                    // the work is queued, so the button reflects the analysis from the start.
                    audioSlotFinder.analyzing = true;
                    audioSlotFinder.updateButtonState();
                    // The cancel button has no listener, so clicking it only dismisses the dialog.
                    // Nothing in this branch stops the queued analysis.
                    AlertDialog analyzingDialog = new AlertDialog.Builder(audioSlotFinder.activity).setTitle(audioSlotFinder.activity.getString(R.string.audio_slot_title, new Object[]{rxParityMode.label})).setMessage(R.string.audio_slot_analyzing).setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null).create();
                    audioSlotFinder.showDialog(analyzingDialog);
                    audioSlotFinder.host.logMessage("Audio slot dialog requested: mode=" + currentMode.label + " currentOffset=" + txOffset + "Hz scope=" + rxParityMode.name());
                    try {
                        // The mode, offset and scope read at the click are passed into the task,
                        // so the analysis uses the values from the moment it was requested.
                        audioSlotFinder.executor.execute(new ReplyRunnable(audioSlotFinder, analyzingDialog, currentMode, txOffset, rxParityMode));
                        return;
                    } catch (RejectedExecutionException rejected) {
                        audioSlotFinder.showResultDialog(analyzingDialog, currentMode, rxParityMode, "", "", Collections.EMPTY_LIST, rejected);
                        return;
                    }
                }
                return;
            // Kind 5 shares one QSO's diagnostics report as plain text through the system chooser,
            // with the contact's callsign in the subject.
            case 5:
                LogbookView logbookView = (LogbookView) this.owner;
                QsoDiagnostics qsoDiagnostics = (QsoDiagnostics) this.data;
                Activity activity = (Activity) logbookView.host;
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND").setType("text/plain");
                    Object[] subjectArgs = new Object[1];
                    subjectArgs[0] = qsoDiagnostics.record.callsign;
                    activity.startActivity(Intent.createChooser(shareIntent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.logbook_share_qso_subject, subjectArgs)).putExtra("android.intent.extra.TEXT", qsoDiagnostics.buildReport()), activity.getString(R.string.logbook_share_qso_diagnostics)));
                    return;
                } catch (RuntimeException shareFailure) {
                    Toast.makeText(activity, activity.getString(R.string.logbook_share_qso_failed, new Object[]{shareFailure.getClass().getSimpleName()}), Toast.LENGTH_LONG).show();
                    return;
                }
            // Kind 6 takes the band at i. A running spot session is stopped before the band
            // change, and the dialog is dismissed only after the change.
            case 6:
                MainPanelController mainPanelController = (MainPanelController) this.owner;
                Band band = (Band) ((ArrayList) this.data).get(i);
                MainActivityBridge bandBridge = (MainActivityBridge) ((ClockHost) mainPanelController.host.activity.services.clock).bridge;
                if (bandBridge.getSpotSession() != null) {
                    bandBridge.getSpotSession().stop();
                }
                bandBridge.activity.operatingController.changeBand(bandBridge.getCurrentMode(), band, "Band change");
                dialogInterface.dismiss();
                return;
            // Kind 7 resumes the suspended QSO at i in operatingStatus.suspended. A null entry
            // there makes the click do nothing.
            case 7:
                HunterHost hunterSection = (HunterHost) this.owner;
                OperatingStatus operatingStatus = (OperatingStatus) this.data;
                CqTransmitBridge cqTransmitBridge = hunterSection.host.bridge;
                ResumeState resumeState = (ResumeState) ((List) operatingStatus.suspended).get(i);
                MainActivityBridge resumeBridge = cqTransmitBridge.host.bridge;
                DecodeQueue decodeQueue = resumeBridge.activity.services.decodeQueue;
                Activation currentRecord = resumeBridge.getQsoRecord();
                if (resumeState != null) {
                    QsoQueueManager qsoQueueManager = (QsoQueueManager) decodeQueue.queueManager;
                    FtMode resumeMode = ((ActivityBinding) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.dispatcher).currentMode();
                    // The id and label checks, the entry lookup and the state match all run under
                    // the queue manager's monitor, so they see one consistent entry for code that
                    // locks the same object.
                    synchronized (qsoQueueManager) {
                        // An empty id or label skips the lookup and leaves cqMessage null, which
                        // leads to the stale-QSO message below.
                        if (!resumeState.id.isEmpty()) {
                            if (!resumeState.label.isEmpty()) {
                                // With no current activation, the default activation's session id
                                // is used for the match.
                                String activationSessionId = currentRecord == null ? Activation.defaults().sessionId : currentRecord.sessionId;
                                RadioQso queuedContact = qsoQueueManager.getOrCreateEntry(resumeMode, qsoQueueManager.mode, resumeState.callsign, false);
                                QsoSession2 contactState = queuedContact == null ? null : queuedContact.activeTransmission();
                                // Only a suspended QSO that still belongs to this activation can be resumed.
                                if (queuedContact != null && queuedContact.band == qsoQueueManager.mode && contactState != null && contactState.state == ProgressState2.SUSPENDED && contactState.mode == resumeMode && resumeState.id.equals(contactState.id) && resumeState.label.equals(contactState.label) && activationSessionId.equals(contactState.label) && contactState.progress != null) {
                                    // A contact that matches keeps its channel, max length and id,
                                    // and the message carries this activation's session id. For
                                    // example, a contact now on another band, in another mode or
                                    // under another session label fails the test and is not
                                    // resumed.
                                    OperatorId channelSelector = contactState.progress.channel;
                                    int maxLength = contactState.progress.maxLength;
                                    String contactId = contactState.id;
                                    cqMessage = new CqMessage(queuedContact, resumeMode, channelSelector, maxLength, contactId, activationSessionId);
                                }
                            }
                        }
                    }
                    // The clock host resumes the session only when resumeQso accepts the message
                    // and the TX coordinator's slot holds a value. Otherwise the click ends
                    // quietly.
                    ReceiveHostAdapter receiveHostAdapter = (ReceiveHostAdapter) decodeQueue.receiveHost;
                    // cqMessage is still null when any check failed, and the status line then
                    // points the user to saved contacts.
                    if (cqMessage == null) {
                        receiveHostAdapter.showStatus("That unfinished QSO is no longer current for this activation. Review saved contacts to resume it explicitly.");
                        return;
                    } else if (receiveHostAdapter.resumeQso(cqMessage) && ((TxCoordinator) decodeQueue.txCoordinator).slot.getValue() != null) {
                        ((ClockHost) ((ReceiveHostAdapter) decodeQueue.receiveHost).activity.services.clock).resumeSession();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            // Kind 8 hands the ActivationReference at i to the dialog host.
            case 8:
                DialogHost dialogHost = (DialogHost) this.owner;
                ArrayList references = (ArrayList) this.data;
                dialogHost.select((ActivationReference) references.get(i));
                return;
            // Kind 9 confirms removal of stored credentials. It acts only if the view's summary is
            // still the same object the dialog was built with, so a dialog left open after the
            // summary changed does nothing.
            case 9:
                LogbookView credentialView = (LogbookView) this.owner;
                Object pendingRemoval = this.data;
                if (credentialView.summary == pendingRemoval && pendingRemoval != null) {
                    SyncFeedback syncFeedback = (SyncFeedback) credentialView.helper;
                    // The removal runs as a scoped background task. If the runner refuses it, the
                    // view shows an error status and nothing is removed.
                    if (!syncFeedback.owner.activity.scopedTasks.submit(new ClearCredentialsTask(credentialView, pendingRemoval, 0), "qrz-credential-removal")) {
                        credentialView.setStatus(credentialView.theme.errorStatus, "Credential removal could not start.");
                        return;
                    }
                    return;
                }
                return;
            // Kind 10 ignores i and passes the snapshot's sequence number to the owner.
            case 10:
                ((TaggedLongConsumer) this.owner).accept(((QueueSnapshot) this.data).sequence);
                return;
            case 11:
                // Kind 11 passes the callsign of the snapshot's i-th activity entry to the
                // presenter.
                LogbookView queueView = (LogbookView) this.owner;
                ((EventConsumer) queueView.presenter).accept(((QueueSnapshot) this.data).activity.get(i).callsign);
                return;
            // Any kind outside 0 to 11 lands here. data is a list of strings, and the one at i
            // goes to the clock host.
            default:
                ClockHost clockHost = (ClockHost) this.owner;
                ArrayList choices = (ArrayList) this.data;
                clockHost.onSelected((String) choices.get(i));
                return;
        }
    }
}
