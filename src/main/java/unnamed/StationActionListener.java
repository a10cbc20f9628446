/*
 * Handles clicks on the station-details actions, choosing one by action. Action 0 queues a final
 * 73 to the selected station. Action 1 logs the tap and opens candidate options. Any other value
 * logs the tap, dismisses the dialog and ignores the station. For 73, the checks run in order and
 * only the first failing one is shown as a notice. Then the newest recent decode of that call is
 * located, the transmit queue, cycle and session are cleared, and the session is rebuilt in
 * READY_TO_SEND_73 under its lock before transmit is armed.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class StationActionListener implements View.OnClickListener {
    public final int action;
    public final OperatorPanel context;
    public final StationSnapshot call;

    public StationActionListener(OperatorPanel operatorPanel, StationSnapshot station, int i) {
        this.action = i;
        this.context = operatorPanel;
        this.call = station;
    }

    @Override
    public final void onClick(View view) {
        switch(this.action) {
            case 0: {
                OperatorPanel panel = this.context;
                StationSnapshot station = this.call;
                // The dialog is dismissed before any check, so it closes even when the 73 is
                // refused.
                Dialog dialog = (AlertDialog)panel.controller;
                if(dialog != null) {
                    dialog.dismiss();
                }
                RuntimeServiceHub hub = (RuntimeServiceHub)panel.dimens;
                String targetCall = station.callsign;
                QsoSelector selector = ((ReceiveHostAdapter)hub.target).activity.qsoSelector;
                // The interaction is marked and recorded before validation, so refused attempts
                // are recorded too.
                selector.operatorSession.markInteraction();
                ActivityBinding binding = (ActivityBinding)selector.operatorSession.activity.controllers.uiBinding;
                // Serves as the loop cursor over the spot entries below.
                int index = 0;
                binding.recordInteraction(new UserInteraction(0));
                QsoSession session = selector.qsoState;
                TxCoordinator tx = selector.radioHub;
                CycleController cycle = selector.cycleController;
                ReceiveHostAdapter adapter = selector.operatorSession;
                String myCall = selector.stationConfig.callsign();
                String myGrid = selector.stationConfig.grid();
                boolean canTransmit = selector.radioControl.currentStatus().canTransmit;
                // Pending closeout is checked before the transmit path, own callsign and target,
                // so only the first problem found is reported.
                if(adapter.activity.activationCloseout.isPending()) {
                    adapter.showNotice("Wait for activation closeout before sending 73.");
                }
                else if(!canTransmit) {
                    adapter.showNotice("Configure a supported transmit path before sending 73.");
                }
                else if(BelletoUtils.normalizeCall(myCall).isEmpty()) {
                    adapter.showNotice("Set your callsign before sending 73.");
                }
                else if(BelletoUtils.sameCall(targetCall, myCall)) {
                    adapter.showNotice("Select another station to send 73.");
                }
                else {
                    FtMode mode = adapter.currentMode();
                    Band band = ((ClockHost)adapter.activity.controllers.stationPanel).currentBand();
                    // A null band skips the scan and leaves message null, which leads to the
                    // recent-decode notice.
                    ArrayList entries = adapter.activity.spots.copyRecords();
                    long now = adapter.nowMillis();
                    CqMessage message = null;
                    if(band != null) {
                        int size = entries.size();
                        Candidate best = null;
                        while(index < size) {
                            Object object = entries.get(index);
                            index++;
                            SpotWindow entry = (SpotWindow)object;
                            // Only spot windows matching both the current mode and the current
                            // band are searched.
                            if(entry.mode == mode && entry.band == band) {
                                for(Candidate candidate: (List<Candidate>)entry.candidates) {
                                    // Our own transmissions (own candidates) and doubtful decodes
                                    // (isSuspect: AP or low-confidence tiers) do not count as the
                                    // station's recent decode.
                                    if(BelletoUtils.sameCall(targetCall, candidate.call) && !candidate.own && !candidate.isSuspect() && candidate.source != null && candidate.mode == mode) {
                                        // 0x1B7740 is 1,800,000 ms. A timestamp later than now is
                                        // rejected, and only a strictly newer time replaces best,
                                        // so ties keep the first candidate found.
                                        long time = candidate.timeMillis;
                                        // Only decodes from the last 30 minutes, newest first.
                                        if(time <= now && now - time <= 0x1B7740L && (best == null || time > best.timeMillis)) {
                                            best = candidate;
                                        }
                                    }
                                }
                            }
                        }
                        // The QSO is built from the chosen candidate's spot data. Its call, slot
                        // and audio offset then fill the session state below.
                        if(best != null && best.call != null) {
                            RadioQso qso = new RadioQso(best.call);
                            qso.applySpot(best);
                            message = new CqMessage(qso);
                        }
                    }
                    if(message == null) {
                        adapter.showNotice("Send 73 requires a recent decode with slot timing on the current band and mode.");
                    }
                    else if(session.isCloseout()) {
                        adapter.showNotice("A final 73 is already queued. Use Stop QSO to cancel it first.");
                    }
                    else {
                        boolean suspended = session.state() == QsoState.SUSPENDED;
                        // Empty unless suspended. It also decides whether the resume hint is added
                        // to the final notice.
                        String suspendedCall = suspended ? session.targetCall() : "";
                        // An active QSO is kept only when it is suspended, and suspended for this
                        // same call. Otherwise it is saved as suspended (so it can be resumed)
                        // and the session is cleared.
                        if(session.isActive() && (!suspended || !BelletoUtils.sameCall(suspendedCall, message.call))) {
                            session.saveState(adapter.nowMillis(), "Operator requested final 73 to " + message.call);
                        }
                        // The transmit path, cycle, session, queue and slot are all cleared before
                        // the new state is written.
                        tx.stopTransmit("Operator requested final 73", false);
                        cycle.reset();
                        session.reset();
                        tx.clearQueue();
                        tx.clearSlot();
                        // All fields are set while holding the session's lock, so code
                        // synchronizing on the session sees them together.
                        synchronized(session) {
                            session.clearTimer();
                            session.resetHistory();
                            QsoSession3 progress = session.qsoState;
                            // Own call and grid are stored normalized, like the target call below.
                            progress.myCall = QsoSession3.normalize(myCall);
                            progress.myGrid = QsoSession3.normalize(myGrid);
                            QsoSession3 next = session.qsoState;
                            next.reset();
                            next.selectedMessage = "";
                            next.theirCall = QsoSession3.normalize(message.call);
                            // The decode's slot goes into listenBand and its audio offset into
                            // offsetHz.
                            next.listenBand = message.slot;
                            next.offsetHz = message.audioOffset;
                            next.state = QsoState.READY_TO_SEND_73;
                            // The queued final 73 is the session's closeout (isCloseout()).
                            session.closeout = true;
                        }
                        // Transmit is armed only after the session holds the complete 73 state.
                        tx.setArmed(true);
                        LookupWorker trace = tx.ptt.currentTrace();
                        // The note is added only to a trace that exists and has not finished.
                        if(trace != null && !trace.finished.get()) {
                            trace.appendLog("Final 73 selected before PTT\n");
                        }
                        // The resume hint is appended only when a suspended call existed.
                        adapter.showNotice("73 to " + message.call + " queued. Use Stop QSO to cancel." + (suspendedCall.isEmpty() ? "" : " Resume the previous QSO explicitly when ready."));
                        // Session, transmit controls and status bar are refreshed last, after all
                        // state changes.
                        selector.operatorSession.refreshSession();
                        selector.operatorSession.refreshTransmit();
                        selector.operatorSession.activity.statusBar.update();
                    }
                }
                return;
            }
            case 1: {
                OperatorPanel panel = this.context;
                StationSnapshot station = this.call;
                RuntimeServiceHub hub = (RuntimeServiceHub)panel.dimens;
                String targetCall = station.callsign;
                // The tap is logged as a pipe-separated event carrying the target call.
                String event = "UI|event=TAP|action=station-details-candidate-options|call=" + targetCall;
                ReceiveHostAdapter adapter = (ReceiveHostAdapter)hub.target;
                ((ActivityBinding)adapter.activity.controllers.uiBinding).logUi(event);
                ((ClockHost)adapter.activity.controllers.stationPanel).showCandidateOptions(targetCall);
                return;
            }
            default: {
                OperatorPanel panel = this.context;
                StationSnapshot station = this.call;
                RuntimeServiceHub hub = (RuntimeServiceHub)panel.dimens;
                String targetCall = station.callsign;
                String event = "UI|event=TAP|action=station-details-ignore|call=" + targetCall;
                ReceiveHostAdapter adapter = (ReceiveHostAdapter)hub.target;
                ((ActivityBinding)adapter.activity.controllers.uiBinding).logUi(event);
                // Unlike action 1, the dialog is dismissed, after logging and before the station
                // is ignored.
                Dialog dialog = (AlertDialog)panel.controller;
                if(dialog != null) {
                    dialog.dismiss();
                }
                ((ClockHost)adapter.activity.controllers.stationPanel).ignoreStation(targetCall);
            }
        }
    }
}
