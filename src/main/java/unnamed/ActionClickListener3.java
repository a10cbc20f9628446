/*
 * Runs one of five click actions, chosen by the action code fixed at construction, and reaches the
 * app's controllers through host.activity. Code 0 logs the selected QSO: it checks that the
 * selection is still current and idle, builds and validates the record, skips a key already
 * pending in the log queue, then submits it and refreshes the panels. Codes 1 and 2 forward to the
 * clock host's action and stop handlers. Code 3 opens a receive-parity picker for the audio slot
 * finder, and any other code hands two tasks to QsoUtils.runThen.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int action;
    public final ReceiveHostAdapter host;

    /**
     * Stores the adapter whose activity every case reads from, and the action code that picks the
     * case in onClick; neither can change later.
     */
    public ActionClickListener3(ReceiveHostAdapter h, int a) { this.action = a; this.host = h; }

    @Override public void onClick(View v) {
        switch (action) {
            case 0: {
                ClockHost panel = (ClockHost) host.activity.controllers.clockHost;
                QsoSession selected = panel.bridge.activity.qsoSession;
                // With no call selected, or with logging or other work already in progress, the
                // click ends silently and shows no message.
                if (selected.selectedCall().isEmpty() || selected.isLogging() || selected.isBusy()) return;
                QsoCompletionController completion = panel.bridge.activity.qsoCompletion;
                long selectionId = selected.selectionId();
                // The selection id read above must still be current for the completion controller;
                // if another contact was picked meanwhile, or the controller is logging or busy, a
                // toast explains and nothing is written.
                if (!completion.qso.isCurrent(selectionId) || completion.qso.isLogging() || completion.qso.isBusy()) {
                    completion.callback.showToast("Contact changed; select the current contact before logging.", false);
                    return;
                }
                ExchangeBuilder exchangeBuilder = completion.settings;
                Activation activation = ((ActivityBinding) completion.callback.activity.controllers.activityBinding).currentActivation();
                FtMode mode = ((ActivityBinding) completion.callback.activity.controllers.ui).mode();
                // buildExchange takes the requested frequency here: the bridge's dial frequency.
                long txSlot = completion.callback.dialFrequencyHz();
                Band band = ((ClockHost) completion.callback.activity.controllers.clockHost).currentBand();
                String myCall = completion.callback.activity.settings.callsign();
                String myGrid = completion.callback.activity.settings.grid();
                long startedAtMs = selected.startTime;
                long loggedAtMs = Clock.now.getAsLong();
                QsoSession builderSession = (QsoSession) exchangeBuilder.session;
                // entry is null when the builder's own session is already logging; the null check
                // in the duplicate scan below covers that case.
                QsoRecord2 entry = builderSession.isLogging() ? null : exchangeBuilder.buildExchange(exchangeBuilder.resolveCached(activation, builderSession.selectedCall(), mode), mode, txSlot, band, myCall, myGrid, startedAtMs, loggedAtMs);
                // Validation checks against the selected contact's start time; any error blocks
                // the write and the errors are joined with "; ", so two errors a and b give "QSO
                // not logged: a; b".
                ArrayList<String> validationErrors = AdifParser.validate(entry, selected.startTime);
                if (!validationErrors.isEmpty()) {
                    completion.callback.showToast("QSO not logged: " + String.join("; ", validationErrors), false);
                    return;
                }
                // The store is the pending QSO log queue that submitLog writes through.
                DecodeQueue store = completion.client;
                boolean duplicate = false;
                // The pending entries are read under the store's lock. A QSO whose key is already
                // pending is not saved again; it is only reported as still saving.
                synchronized (store) {
                    for (Object pending : store.pending) {
                        if (entry != null && entry.key().equals(((Descriptor) pending).record.key())) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                if (duplicate) {
                    // The call is reported as still saving rather than as an error, so a repeated
                    // tap on a pending QSO looks harmless.
                    completion.callback.showToast("Saving QSO: " + entry.call, false);
                    return;
                }
                QsoSession radioSession = completion.callback.activity.qsoSession;
                CallDirection direction;
                synchronized (radioSession) {
                    direction = radioSession.qsoState.callDirection;
                }
                // submitLog counts the accepted write itself; its outcome reaches the UI thread
                // and is applied as any stored QSO result is.
                completion.submitLog(entry, false,
                        result -> completion.handleStorageResult("", (TaggedMessage) result, entry));
                // The panels refresh right after submission, without waiting for the storage
                // result that later arrives through handleStorageResult.
                completion.callback.refreshPanels();
                return;
            }
            case 1:
                ((ClockHost) host.activity.controllers.clockHost).handleAction();
                return;
            case 2: {
                MainActivity activity = host.activity;
                ClockHost logging = (ClockHost) activity.controllers.clockHost;
                Button stop = activity.views.stopButton;
                logging.handleStop();
                return;
            }
            case 3: {
                AudioSlotFinder panel = host.activity.audioSlotFinder;
                // When no analysis can start now, the tap does nothing and no dialog appears.
                if (!panel.canStartAnalysis()) return;
                // Labels are built in the same order as choices, so a picked item index maps
                // straight back to its RxParityMode.
                RxParityMode[] choices = { RxParityMode.EVEN_TX, RxParityMode.ODD_TX, RxParityMode.BOTH };
                String[] labels = new String[choices.length];
                for (int i = 0; i < choices.length; i++) labels[i] = choices[i].label;
                panel.showDialog(new AlertDialog.Builder(panel.activity).setTitle(R.string.audio_slot_find_title)
                        .setItems(labels, new DialogClickListener2(4, panel, choices)).setNegativeButton(R.string.action_cancel, null).create());
                return;
            }
            default: {
                ClockHost panel = (ClockHost) host.activity.controllers.clockHost;
                // Pairs an ActionRunnable2 on the clock host with a TaggedLongConsumer bound to
                // this listener's host, both built with code 2, and passes them to
                // QsoUtils.runThen.
                QsoUtils.runThen(new ActionRunnable2(panel, 2), new TaggedLongConsumer(2, host));
                return;
            }
        }
    }
}
