/*
 * Routes each click to one of several behaviours chosen by the kind code fixed at construction:
 * kinds 0 to 17 each have their own branch, and any other value runs the transmit-protection
 * acknowledgment in the default branch. The three object slots mean nothing on their own; each
 * branch casts them to the types it expects, so whoever builds the listener must pass objects
 * matching that kind, or the cast fails with ClassCastException at click time. Branches dismiss
 * dialogs and hand work to controllers, write into shared one-element arrays and run a stored
 * Runnable, build the spots options popup, or show takeoff-angle and spot summaries.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * All state is final and set once, so one instance always does the same thing; several kinds reuse
 * the clicked View passed to onClick, for example to disable it or hand it to a follow-up task.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; a value outside 0 to 17 does not fail but falls to the
     * default acknowledgment branch.
     */
    public final int kind;
    /**
     * Usually the controller or panel the branch works on, but kinds 4 to 6 and 10 store an array
     * or a Runnable here instead.
     */
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;

    public ActionClickListener(Object owner, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                ActivationDialogController b = (ActivationDialogController) this.owner;
                // The dialog is read from a one-element array at click time, so a dialog stored
                // there after this listener was built is still found, and the null check covers a
                // click before any dialog was stored.
                AlertDialog dialog = ((AlertDialog[]) this.firstArg)[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The mode-0 dialog's companion is its manual-location consumer, which opens the
                // workspace of the program given to it.
                CachedLocationsConsumer listener = (CachedLocationsConsumer) b.companion;
                listener.accept(((ActivityMode) this.secondArg).program);
                break;
            }
            case 1: {
                AppLogger b = (AppLogger) owner;
                AlertDialog c = (AlertDialog) this.firstArg;
                ReadinessReport d = (ReadinessReport) this.secondArg;
                // The bare getClass calls only force a NullPointerException right away if the
                // object is null; their result is discarded.
                b.getClass();
                // The dialog is marked busy before the work is queued, so it already shows as busy
                // while the task waits in the controller's queue.
                AppLogger.setDialogBusy(c, true);
                RadioOperatingController c2 = (RadioOperatingController) b.operatingController;
                DialogActionListener q = new DialogActionListener(b, c, 0);
                DialogActionListener q2 = new DialogActionListener(b, c, 1);
                c2.getClass();
                // The same q2 listener goes both into the task and into the ActionConsumer built
                // with code 13 around the controller's first field.
                c2.enqueue(new CallbackTask(c2, d, q, q2, 17), new ActionConsumer(13, c2.first, q2));
                break;
            }
            case 2: {
                AudioSlotFinder b = (AudioSlotFinder) this.owner;
                Dialog c = (AlertDialog) this.firstArg;
                Recommendation d = (Recommendation) this.secondArg;
                ReceiveHostAdapter host = b.host;
                // While a transmission is active the offset is not changed and the dialog stays
                // open, so the user can tap again once transmitting ends.
                if (host.activity.transmitTracker.isTransmitting()) {
                    Toast.makeText(b.activity, R.string.audio_slot_wait_for_transmit,
                            Toast.LENGTH_LONG).show();
                    host.logMessage("Audio slot apply blocked: rfActive=true requested=" + d.frequencyHz + "Hz");
                } else {
                    ((MainPanelController) host.activity.components.mainPanel).setTxOffset(d.frequencyHz);
                    // Locale.US keeps a dot as the decimal mark in the log whatever the device
                    // locale, so a score of 12.345 is logged as 12.3.
                    host.logMessage("Audio slot applied: offset=" + d.frequencyHz + "Hz rank=" + d.rank
                            + " opening=" + d.openingHz + "Hz confidence=" + d.label + " windows=" + d.windowCount
                            + " score=" + String.format(Locale.US, "%.1f", d.score));
                    c.dismiss();
                }
                break;
            }
            case 3: {
                DialogHandle b = (DialogHandle) owner;
                AlertDialog c = (AlertDialog) firstArg;
                DecoderSettingsView d = (DecoderSettingsView) secondArg;
                b.getClass();
                // The button is disabled before the save starts, so a second tap cannot start
                // another save; the view is passed on to the ReplyHandler built with code 2.
                view.setEnabled(false);
                RuntimeServiceHub c2 = b.callback;
                PortSettings g1 = b.listener;
                DecoderOptions h = b.presenter;
                ReplyHandler c4 = new ReplyHandler(b, c, view, d, 2);
                c2.getClass();
                c2.runSave("decoder-settings-save", new OperatorTaskRunnable(c2, g1, h, 5), c4);
                break;
            }
            case 4: {
                int[] flag = (int[]) owner;
                String[] text = (String[]) firstArg;
                Runnable[] action = (Runnable[]) secondArg;
                // The three arrays are holders shared with whoever built this listener; the flag
                // and text are written before the stored Runnable runs, so the Runnable sees the
                // new values.
                flag[0] = 1;
                text[0] = "";
                action[0].run();
                break;
            }
            case 5: {
                String[] text = (String[]) owner;
                Activation c = (Activation) firstArg;
                Runnable[] action = (Runnable[]) secondArg;
                // For example, an activation whose id is 42 yields the text SESSION:42.
                text[0] = "SESSION:" + c.id;
                action[0].run();
                break;
            }
            case 6: {
                String[] text = (String[]) owner;
                // firstArg is a map entry whose key is a ProgramId; only that key's id is written,
                // and the entry's value is not read.
                ProgramId entry = (ProgramId) ((Map.Entry<?, ?>) firstArg).getKey();
                Runnable[] action = (Runnable[]) secondArg;
                text[0] = entry.id;
                action[0].run();
                break;
            }
            case 7: {
                LogbookView b = (LogbookView) owner;
                ArrayList c = (ArrayList) firstArg;
                Activation d = (Activation) secondArg;
                ((ActivityBinding) b.presenter).exportAdif(c, d.isActivity() ? "activity" : "normal");
                break;
            }
            case 8: {
                DiagnosticMenu b = (DiagnosticMenu) owner;
                Dialog c = (AlertDialog) firstArg;
                PrioritizedAction d = (PrioritizedAction) secondArg;
                b.getClass();
                // The action is taken from the entry before the dialog is dismissed, and it runs
                // only after the dismiss call.
                Runnable action = d.action;
                c.dismiss();
                action.run();
                break;
            }
            case 9: {
                DiagnosticMenu b = (DiagnosticMenu) this.owner;
                Dialog c = (AlertDialog) this.firstArg;
                CoroutineJob d = (CoroutineJob) this.secondArg;
                c.dismiss();
                DecodeQueue queue = ((MainActivityBridge) ((ClockHost) ((ReceiveHostAdapter) b.host)
                        .activity.components.clockHost).bridge).activity.services.decodeQueue;
                ReceiveHostAdapter receive = (ReceiveHostAdapter) queue.receiveHost;
                MainActivity activity = receive.activity;
                FtMode mode = d.mode;
                ProgressState2 state = d.state;
                String label = d.callsign;
                // The mode check applies only to suspended QSOs. When the saved mode differs from
                // the current mode, the QSO is not resumed and the user is told which mode to
                // select.
                if (state == ProgressState2.SUSPENDED
                        && mode != ((ActivityBinding) activity.components.activityBinding).currentMode()) {
                    receive.showStatus("The saved QSO for " + label + " is on "
                            + mode.label + ". Select that mode, then reopen QSO history to resume it.");
                } else {
                    // If the saved band name does not resolve, fromName yields null and the band
                    // check is skipped, so the QSO is resumed on whatever band is current.
                    Band band = Band.fromName(d.bandName);
                    Band band1 = ((ClockHost) activity.components.clockHost).currentBand();
                    if (state == ProgressState2.SUSPENDED && band != null && band != band1) {
                        receive.showStatus("The saved QSO for " + label + " is on "
                                + band.label + ". Select that band, then reopen QSO history to resume it.");
                    } else {
                        // The resume is asked for in the current mode; a null result means the
                        // store could not resume this QSO, which is reported to the user.
                        CqMessage record = ((QsoQueueManager) queue.qsoStore).resumeSuspended(d,
                                ((ActivityBinding) activity.components.activityBinding).currentMode());
                        if (record == null) {
                            receive.showStatus("The saved QSO for " + label
                                    + " is no longer resumable. Reopen QSO history for the current exchange.");
                        } else if (receive.resumeQso(record)
                                && ((QsoTracker) queue.activeQso).state.current() != null) {
                            ((ClockHost) activity.components.clockHost).showQsoPanel();
                        }
                    }
                }
                break;
            }
            case 10: {
                Runnable b = (Runnable) owner;
                ReceiveHostAdapter c = (ReceiveHostAdapter) this.firstArg;
                String d = (String) secondArg;
                // Kinds 10 and 11 take the Runnable from different slots: owner here, but firstArg
                // in kind 11. Each passes a different code to ViewActionRunnable.
                AdifParser.runAsync(b, new ViewActionRunnable(c, d, view, 0));
                break;
            }
            case 11: {
                ClockHost b = (ClockHost) owner;
                Runnable c = (Runnable) firstArg;
                String d = (String) secondArg;
                AdifParser.runAsync(c, new ViewActionRunnable(b, d, view, 1));
                break;
            }
            case 12: {
                OperatorPanel b = (OperatorPanel) this.owner;
                StopMode c = (StopMode) this.firstArg;
                BandChoice d = (BandChoice) this.secondArg;
                // A stop choice wins over a band choice; when both are NONE the click does
                // nothing.
                if (c != StopMode.NONE) {
                    ((SelectionConsumer) b.txSession).accept(c);
                } else if (d != BandChoice.NONE) {
                    ((SelectionConsumer) b.gpsListener).accept(d);
                }
                break;
            }
            case 13: {
                DialogHost b = (DialogHost) this.owner;
                EditText c = (EditText) this.firstArg;
                Dialog d = (AlertDialog) this.secondArg;
                // Surrounding spaces are trimmed before the check, so an input of only spaces
                // counts as empty: it gets the required-field error and the dialog stays open.
                String text = c.getText().toString().trim();
                if (text.isEmpty()) {
                    c.setError(b.activity.getString(R.string.activation_search_required));
                } else {
                    d.dismiss();
                    // The dialog is dismissed before the lookup starts; the search always uses the
                    // POTA program with false as its flag.
                    b.activationSearch.startLookup(ProgramId.POTA, false, text, b.searchTarget, new ActionConsumer3(11, b));
                }
                break;
            }
            case 14: {
                StationSetupPanel b = (StationSetupPanel) owner;
                Button c = (Button) firstArg;
                AlertDialog d = (AlertDialog) secondArg;
                b.getClass();
                // The button's old error is cleared and the button disabled before applyChanges,
                // so a second tap cannot start another apply while this one runs.
                c.setError(null);
                c.setEnabled(false);
                b.applyChanges(new ResultHandler(b, d, c, 13), new ConditionSupplier(7, d));
                break;
            }
            case 15: {
                SpotsController b = (SpotsController) owner;
                SpotsTitleBar c = (SpotsTitleBar) firstArg;
                SpaceWeatherPanel d = (SpaceWeatherPanel) secondArg;
                Button anchor = (Button) c.optionsButton;
                // If the map is gone, the title bar now belongs to another panel, or the activity
                // is closing, no menu is built, which avoids a popup on a dead or replaced screen.
                if (b.map == null || b.spotsPanel != d
                        || b.activity.isFinishing() || b.activity.isDestroyed()) {
                    break;
                }
                // Any popup that is already open is dismissed first, so at most one options menu
                // is shown at a time.
                b.dismissOptionsMenu();
                final PopupMenu menu = new PopupMenu(b.activity, anchor, Gravity.END,
                        0, R.style.SpotsOptionsPopup);
                final SubMenu sources = menu.getMenu()
                        .addSubMenu(0, 0, 1, R.string.map_source_title);
                final MapProvider[] providers = MapProvider.values();
                for (int index = 0; index < providers.length; index++) {
                    // Provider i gets item id i + 2 and order i; with three providers, for
                    // example, the ids are 2, 3 and 4. The click handler receives the same
                    // providers array.
                    sources.add(0, index + 2, index, providers[index].displayName);
                }
                // Group 0 of the sources submenu becomes exclusive-checkable, so checking one
                // source unchecks the others.
                sources.setGroupCheckable(0, true, true);
                // getItem takes a position, which matches the provider's ordinal only because the
                // items were added in values() order.
                sources.getItem(((MapProvider) b.units.status).ordinal()).setChecked(true);
                final SubMenu overlays = menu.getMenu()
                        .addSubMenu(0, 0, 2, R.string.spots_map_overlays);
                // Overlay items use ids 100 to 104 and take their checked state from the panel's
                // checkboxes; ids 105 to 107 are plain actions, and 107 is enabled only while the
                // terrain button is.
                SpotsController.addCheckableItem(overlays, 100, R.string.space_weather_day_night, d.dayNightCheck);
                SpotsController.addCheckableItem(overlays, 101, R.string.space_weather_path_context, d.pathCheck);
                SpotsController.addCheckableItem(overlays, 102, R.string.spots_terrain_horizon, d.horizonCheck);
                SpotsController.addCheckableItem(overlays, 103, R.string.spots_nws_alerts_enabled, d.alertsCheck);
                SpotsController.addCheckableItem(overlays, 104, R.string.spots_nws_radar_enabled, d.radarCheck);
                overlays.add(0, 105, 105, R.string.spots_nws_weather_refresh);
                overlays.add(0, 106, 106, R.string.spots_nws_weather_status);
                overlays.add(0, 107, 107, R.string.spots_update_terrain)
                        .setEnabled(d.terrainButton.isEnabled());
                // Item 200 reflects the psk_reporter_upload preference, which counts as false when
                // it is unset.
                menu.getMenu().add(0, 200, 3, R.string.upload_psk_reporter)
                        .setCheckable(true)
                        .setChecked(b.host.bridge.activity.preferences
                                .getBoolean("psk_reporter_upload", false));
                menu.setOnMenuItemClickListener(new MenuClickHandler(b, menu, d, providers));
                menu.setOnDismissListener(new PopupDismissListener(b));
                // The menu is stored before show, so a later click can find it and dismiss it
                // through dismissOptionsMenu.
                b.optionsMenu = menu;
                menu.show();
                break;
            }
            case 16: {
                SpotsController b = (SpotsController) owner;
                AtomicReference c = (AtomicReference) firstArg;
                TakeoffGaugeView d = (TakeoffGaugeView) secondArg;
                final ActivityBinding host = b.host;
                List windows = b.spotsHost.getPendingCalls();
                final Band activityBand = host.getBand();
                final MainActivityBridge mainActivity = host.bridge;
                ArrayList selectableWindows =
                        SettingsStore.filterTransmitWindows(windows, activityBand, mainActivity.getCurrentMode());

                // With two or more selectable windows the user picks among them; with zero or one,
                // the branch shows the takeoff estimate instead.
                if (selectableWindows.size() > 1) {
                    Runnable legacyBuilderListener = (Runnable) c.get();

                    final List selected = b.preferenceCache.selectTakeoffWindows(
                            selectableWindows, host.getBand(), mainActivity.getCurrentMode());
                    // Keys of the windows already selected for this band and mode are collected,
                    // so the dialog can pre-check the matching rows.
                    final Set selectedKeys = new LinkedHashSet();
                    for (SpotMatcher window : (List<SpotMatcher>) selected) {
                        selectedKeys.add(window.toRecord().toKey());
                    }
                    String[] namesArray = new String[selectableWindows.size()];
                    boolean[] checkedFlags = new boolean[selectableWindows.size()];
                    for (int index = 0; index < selectableWindows.size(); index++) {
                        SpotMatcher window = (SpotMatcher) selectableWindows.get(index);
                        // The window time is multiplied by 1000 before formatting, so it is held
                        // in seconds; each row reads as a short time, a middle dot and the
                        // callsign.
                        namesArray[index] = DateFormatters.formatShort(window.time * 1000L)
                                + " \u00b7 " + window.call;
                        checkedFlags[index] = selectedKeys.contains(window.toRecord().toKey());
                    }

                    String legacyTitle = b.activity.getString(R.string.takeoff_windows_title);
                    BackgroundTask legacyOkListener =
                            new BackgroundTask(b, selectableWindows, checkedFlags, legacyBuilderListener, 2);
                    DialogManager dialogs = mainActivity.activity.services.dialogManager;
                    // If the dialog manager is already showing a dialog, no picker is shown and
                    // the click has no effect.
                    if (!dialogs.isShowing()) {
                        AlertDialog dialog = new AlertDialog.Builder(dialogs.activity)
                                .setTitle(legacyTitle)
                                .setMultiChoiceItems(namesArray, checkedFlags,
                                        new CheckedItemListener(checkedFlags, 1))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogClickListener(4, legacyOkListener))
                                .create();
                        dialogs.showDialog(dialog, null, null);
                    }
                } else {
                    TakeoffResult gaugeState = d.model;
                    // Without a gauge model nothing is shown.
                    if (gaugeState != null) {
                        int receiverCount = gaugeState.receivers;
                        Band activeBand = host.getBand();
                        int representedSectors = gaugeState.sectors;
                        int windowCount = gaugeState.scheduledSlots;
                        int probableReceiverCount = gaugeState.looseReceivers;
                        // A null band is labelled HF in the title.
                        String bandLabel = activeBand == null ? "HF" : activeBand.label;
                        String evidence = receiverCount + " unique located PSK Reporter "
                                + (receiverCount == 1 ? "receiver" : "receivers")
                                + " ("
                                + gaugeState.exactReceivers + " exact"
                                + (probableReceiverCount > 0
                                ? (" / " + probableReceiverCount + " probable") : "")
                                + ") from " + windowCount + " transmit "
                                + (windowCount == 1 ? "window" : "windows")
                                + "\nDirectional coverage: " + representedSectors
                                + (representedSectors == 1 ? " sector" : " sectors");
                        String terrain = gaugeState.horizonAvailable
                                ? "Local terrain horizon applied."
                                : "Matching terrain was unavailable; no local-horizon correction was applied.";
                        String weather = gaugeState.atmosphereAvailable
                                ? "Retained space-weather conditions were used to size the uncertainty band."
                                : "Current space-weather context was unavailable; the uncertainty band was widened.";
                        // Peak and range are shown only from 10 receivers up; with 4 receivers,
                        // for example, the text reads Collecting 4 of 10 minimum reports for a
                        // displayed estimate.
                        String result = receiverCount >= 10
                                ? "Estimated peak: " + gaugeState.angle
                                + "°\nLikely range: " + gaugeState.low + "°–"
                                + gaugeState.high + "°"
                                + "\nConfidence: " + RadioUtil.priorityLabel(gaugeState.tier)
                                : "Collecting " + receiverCount + " of "
                                + 10
                                + " minimum reports for a displayed estimate.";
                        host.showInfo("Takeoff angle", bandLabel + " takeoff estimate\n\n"
                                + result + "\n\nEvidence: " + evidence
                                + "\n\n" + terrain + "\n" + weather
                                + "\n\nExperimental estimate; receiving-station antennas "
                                + "and local noise are not calibrated.");
                    }
                }
                break;
            }
            case 17: {
                SpotsTitleBar b = (SpotsTitleBar) owner;
                String c = (String) firstArg;
                Supplier d = (Supplier) secondArg;
                // The supplier is read at click time; a null list is treated as empty, so the
                // dialog then shows the no-spots message for the current window length.
                List spots = (List) d.get();
                ActivityBinding host = ((SpotsController) b.host).host;
                if (spots == null) {
                    spots = Collections.emptyList();
                }
                String body;
                if (spots.isEmpty()) {
                    body = "No spotted stations in the current "
                            + host.bridge.getPskWindowMinutes() + "-minute window.";
                } else {
                    ArrayList lines = new ArrayList(spots.size());
                    for (Object spot : spots) {
                        lines.add("\u2022 " + (String) spot);
                    }
                    body = String.join("\n", lines);
                }
                // Only the PSK Reporter and POTA sources get a status header above the list; any
                // other source name shows the list alone.
                if ("PSK Reporter".equals(c)) {
                    ReceiveWindowHistory c4 = host.getFeedStatus();
                    StringBuilder summary = new StringBuilder();
                    UploadState state = (UploadState) c4.store;
                    long sessionId = c4.version;
                    int pending = state.pendingCount;
                    String queue = "Outbound reports pending: " + pending + ".";
                    if (pending != 0) {
                        // c4.version serves as the current time here. The wait is rounded up to
                        // whole seconds and never goes below zero: with 2500 ms left it is (2500 +
                        // 999) / 1000 = 3 seconds, and a retry time already past gives now.
                        long retrySeconds = Math.max(0L, (state.retryAtMillis - sessionId + 999L) / 1000L);
                        queue += " Retry eligible: "
                                + (retrySeconds == 0L ? "now" : ("in " + retrySeconds + " seconds"))
                                + "; reports send with the next decoded window.";
                    }
                    body = summary.append(queue)
                            .append("\n\n")
                            .append(body)
                            .toString();
                } else if ("POTA".equals(c)) {
                    ReceiveWindowHistory c4 = host.getFeedStatus();
                    StringBuilder summary = new StringBuilder();
                    NwsAlertSet snapshot = (NwsAlertSet) c4.index;
                    long sessionId = c4.version;
                    String status;
                    if (snapshot == null) {
                        status = "POTA feed status unavailable.";
                    } else {
                        String detail = (String) snapshot.alertsById;
                        // Minutes since the last fetch are rounded down and never go below zero; a
                        // fetchedAt of 0 is reported as no successful fetch rather than as an age.
                        long minutes = Math.max(0L, (sessionId - snapshot.fetchedAt) / 60000L);
                        status = "POTA feed: "
                                + CodeUtils.fetchStateName(snapshot.featureCount) + ". "
                                + (snapshot.fetchedAt == 0L
                                ? "No successful fetch yet."
                                : ("Last successful fetch " + minutes + " minutes ago."))
                                + (detail.isEmpty() ? "" : " ".concat(detail));
                    }
                    body = summary.append(status)
                            .append("\n\n")
                            .append(body)
                            .toString();
                }
                // The title carries the source name and the spot count, for example PSK Reporter
                // spots (3).
                host.showInfo(c + " spots (" + spots.size() + ")", body);
                break;
            }
            default: {
                TransmitStopAlert b = (TransmitStopAlert) this.owner;
                Dialog c = (AlertDialog) this.firstArg;
                TransmitStopInfo d = (TransmitStopInfo) secondArg;
                // Steps the latched trip state 2 -> 3 -> 4 -> 1 for this acknowledgment.
                synchronized (b) {
                    RetryCounter counter = b.callbacks;
                    long generation = d.generation;
                    synchronized (counter) {
                        try {
                            // Each step runs the counter's action and ignores runtime and linkage
                            // failures, so a failing callback cannot stop the acknowledgment
                            // halfway.
                            counter.action.run();
                        } catch (RuntimeException | LinkageError failure) {
                            // Callback failures are ignored.
                        }
                        // A step advances only when the counter still holds this trip's generation
                        // in the expected state, so a newer trip with a different lastRun leaves
                        // its state untouched.
                        if (counter.lastRun == generation && counter.state == 2) {
                            counter.state = 3;
                        }
                        // attempts grows on every step whether or not the state advanced.
                        ++counter.attempts;
                        counter.snapshot();
                    }
                    RetryCounter counter2 = b.callbacks;
                    long generation2 = d.generation;
                    synchronized (counter2) {
                        try {
                            counter2.action.run();
                        } catch (RuntimeException | LinkageError failure) {
                            // Callback failures are ignored.
                        }
                        if (counter2.lastRun == generation2 && counter2.state == 3) {
                            counter2.state = 4;
                        }
                        ++counter2.attempts;
                        counter2.snapshot();
                    }
                    RetryCounter counter3 = b.callbacks;
                    long generation3 = d.generation;
                    TimeSlot state;
                    synchronized (counter3) {
                        try {
                            counter3.action.run();
                        } catch (RuntimeException | LinkageError failure) {
                            // Callback failures are ignored.
                        }
                        if (counter3.lastRun == generation3 && counter3.state == 4) {
                            counter3.state = 1;
                        }
                        ++counter3.attempts;
                        state = counter3.snapshot();
                    }
                    // The acknowledgment counts as current only when the final snapshot shows this
                    // trip's generation with index 1, which is the state the third step sets.
                    boolean current = state.endMillis == d.generation
                            && state.index == 1;
                    if (current) {
                        // The status is cleared only if it is still this trip's info, so a newer
                        // trip's status is kept.
                        if (b.status == d) {
                            b.status = null;
                        }
                        ((ActivityBinding) b.host.activity.components.activityBinding).logEvent(
                                "TX protection acknowledged; manual TX retry enabled");
                    } else {
                        ((ActivityBinding) b.host.activity.components.activityBinding).logEvent(
                                "TX protection acknowledgment superseded; newer trip remains latched");
                    }
                    // The dialog is dismissed in both outcomes, while the alert's lock is still
                    // held.
                    c.dismiss();
                }
            }
        }
    }
}
