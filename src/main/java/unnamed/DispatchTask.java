/*
 * Bundles many unrelated deferred actions into a single Runnable: kind picks the action in run(),
 * and first and second carry its two arguments, which are cast back to the types that kind
 * expects. Most actions hand their arguments straight to one call. The longer ones store an
 * activation mapping, open a spotting page, read and enqueue an ADIF import, record recently seen
 * callsigns, check a tap on a decoded row before working that station, and build share intents for
 * exported logs or diagnostics. Kind 5 posts a kind 6 instance to the UI thread when its read
 * fails. The two three-argument constructors map to kinds 10 and 22 and drop their extra argument.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class DispatchTask implements Runnable {

    /**
     * Values 0 to 28 each have a case. Any other value, negative or larger, runs the default ADIF
     * export branch, which casts first and second to QsoLogStore and AdifExportJob.
     */
    public final int kind;
    /**
     * Typed only by kind: an argument whose class does not match that kind's cast makes run()
     * throw ClassCastException.
     */
    public final Object first;
    public final Object second;

    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
            final DecodeQueue hopSync = (DecodeQueue) first;
            final ProgramLink hopLink = (ProgramLink) second;
            final LogbookManager currentDatabase = hopSync.catalog.store;

            // Without a store or its database, the mapping is dropped with the same log line that
            // a failed write gets, and this branch keeps nothing for a later attempt.
            if (currentDatabase == null || currentDatabase.database == null) {
                    ((MainActivityBridge) hopSync.support.primary).logInfoToFile("Could not retain operator-confirmed activation location mapping");
                    return;
            }

            // A storeRecord failure of any runtime or linkage kind is logged and swallowed, so
            // run() returns normally either way.
            try {
                    currentDatabase.storeRecord(hopLink);
                } catch (RuntimeException | LinkageError error) {
                ((MainActivityBridge) hopSync.support.primary).logInfoToFile("Could not retain operator-confirmed activation location mapping");
            }
            return;
        }
            case 1: {
            final MainActivityBridge holder = (MainActivityBridge) first;
            final ActivityMode plan = (ActivityMode) second;
            final Activity activity = holder.activity;
            // A finishing or destroyed activity gets neither a browser launch nor a toast.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            final String browserUrl;
            if (ProgramId.POTA.equals(plan.program)) {
                    browserUrl = "https://pota.app/#/spotting";
            } else if (ProgramId.SOTA.equals(plan.program)) {
                    browserUrl = "https://sotawatch.sota.org.uk/";
            } else if (ProgramId.WWFF.equals(plan.program)) {
                browserUrl = "https://wwff.co/spotline/";
            } else if (ProgramId.WWBOTA.equals(plan.program)) {
                    browserUrl = "https://wwbota.net/cluster/";
            } else {
                    // A program other than the four handled above gets an empty address, which
                    // skips the launch and goes straight to the toast.
                    browserUrl = "";
            }

            // A launch that succeeds returns at once. One that throws logs the exception's simple
            // class name and falls through, so the toast shows only when there was no page or the
            // launch failed.
            if (!browserUrl.isEmpty()) {
                    try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)));
                    return;
                } catch (RuntimeException | LinkageError error) {
                        holder.logInfoToFile("Manual spotting unavailable: " + error.getClass().getSimpleName());
                }
            }
            Toast.makeText(activity, R.string.workspace_manual_spot_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
            case 2: {
            final PotaSpotStateStore executor = (PotaSpotStateStore) first;
            final SpotState operation = (SpotState) second;
            // A failed write is only reported through the consumer, and nothing is retried here.
            // Without the operator database (no SQLite repository) the state stays in memory.
            try {
                    executor.database.recordSyncState(operation);
            } catch (RuntimeException | LinkageError error) {
                    executor.errorSink.accept("POTA generic spot state retained in memory; Room write failed: "
                        + SpotPoller.describeError(error));
            }
            return;
        }
            case 3: {
            // Kinds 3, 7, 11, 15 and 16 forward second to a single method of first, with no checks
            // of their own.
            final ResultHandler handler = (ResultHandler) first;
            final Outcome onResult = (Outcome) second;
            handler.accept(onResult);
            return;
        }
            case 4: {
            final LocationListConsumer consumer = (LocationListConsumer) first;
            final CatalogLookupResult result = (CatalogLookupResult) second;
            // Only status 1 passes result.entries on; any other status hands the consumer null.
            consumer.accept(result.status == 1 ? result.entries : null);
            return;
        }
            case 5: {
            final AppLogger importer = (AppLogger) first;
            final Uri input = (Uri) second;
            try {
                // The read happens on whatever thread runs this task; type holds the text read
                // from input. Each attempt gets a fresh random correlation id, which is passed to
                // CheckTask kind 7.
                final String type = importer.readImportText(input);
                final String correlationId = UUID.randomUUID().toString();
                ActionConsumer onSuccess = new ActionConsumer(3, importer, input);
                ActionConsumer3 onFailure = new ActionConsumer3(2, importer);
                RadioOperatingController adif = importer.operatingController;
                        // The import is queued on the operating controller. onSuccess
                        // (ActionConsumer kind 3, holding importer and input) and onFailure
                        // (ActionConsumer3 kind 2) both go to the CheckTask, and onFailure is also
                        // wrapped in ActionConsumer kind 11 with adif.first as the enqueue's
                        // second argument.
                        adif.enqueue(new CheckTask(adif, type, correlationId, onSuccess, onFailure, 7)
                        , new ActionConsumer(11, adif.first, onFailure));
            } catch (Exception | LinkageError error) {
                    // Anything thrown by the read, or while building and enqueueing the task,
                    // lands here. The error is logged, then reported on the UI thread by a kind 6
                    // instance.
                    importer.log("ADIF import read failed: " + error.getMessage());
                    importer.context.runOnUiThread(
                        new DispatchTask(6, importer, error));
            }
            return;
        }
            case 6: {
            final AppLogger coordinator = (AppLogger) first;
            final Throwable error = (Throwable) second;
            final String message = error.getMessage();
            // A null or blank message becomes "Unknown read failure."; any other message is
            // trimmed, so "  bad header " shows as "ADIF import failed: bad header".
            coordinator.binding.showMessage("ADIF import failed: "
                + (message == null || message.trim().isEmpty() ? "Unknown read failure." : message.trim()));
            return;
        }
            case 7: {
            final ShutdownRegistry manager = (ShutdownRegistry) first;
            final ShutdownHook onShutdown = (ShutdownHook) second;
            manager.runHook(onShutdown);
            return;
        }
            case 8: {
            final OperatorPanel completionSync = (OperatorPanel) first;
            String credentials = (String) second;
            // sent and failed are counters that the panel holds in its callback and message
            // fields, shared with whatever else holds that panel.
            final AtomicLong sent = (AtomicLong) completionSync.callback;
            final AtomicLong failed = (AtomicLong) completionSync.message;
            // sent drops by one on every run, whether the call succeeds or throws; failed rises
            // only when it throws. The line goes to the transmit host's diagnostic log.
            try {
                    ((CqTransmitBridge) completionSync.session).host.log.log(credentials);
            } catch (RuntimeException | LinkageError error) {
                    failed.incrementAndGet();
            } finally {
                sent.decrementAndGet();
            }
            return;
        }
            case 9: {
            final CqTransmitSession sessionSync = (CqTransmitSession) first;
            final Throwable terminal = (Throwable) second;
            // handleTransmitError takes an Exception, so an Error is wrapped in
            // IllegalStateException with the original kept as the cause.
            sessionSync.handleTransmitError(terminal instanceof Exception
                ? (Exception) terminal
                : new IllegalStateException(AutoCqController2.messageOf(terminal), terminal));
            return;
        }
            case 10: {
            final AutoCqController2 hop = (AutoCqController2) first;
            final CqTransmitSession command = (CqTransmitSession) second;

            // startCount, startTime and limit are read here, before the post, so the holder
            // carries their values as of this run.
            final int attempt = hop.startCount;
            final AutoCqController owner = ((AutoCqController) command.owner);
            final long cycle = command.startTime;
            final long epc = command.limit;

                // Like the session's failure and stop events, this one runs on the main thread.
                owner.controller.activity.uiPoster.post(
                                new ActivationRecordHolder(command, cycle, epc, attempt));
            return;
        }
            case 11: {
            final CqTransmitSession transportSync = (CqTransmitSession) first;
            final Exception error = (Exception) second;
            transportSync.handleTransmitError(error);
            return;
        }
            case 12: {
            // A one-element array serves as a one-shot flag. The first task run with a given array
            // sets it and runs handler, and every later run with the same array does nothing.
            final boolean[] handledRef = (boolean[]) first;
            final Runnable handler = (Runnable) second;
            boolean handled = handledRef[0];
            if (!handled) {
                    handledRef[0] = true;
                    handler.run();
            }
            return;
        }
            case 13: {
            final CallsignCache callsignCache = (CallsignCache) first;
            //noinspection unchecked
            final List<String> missing = (List<String>) second;
            // An empty missing list writes no rows but still runs the count and, if needed, the
            // trim.
            for (final String normalizedCallsign : missing) {
                final long seenAtValue;
                // The counter is raised under the cache's lock so each row gets a distinct,
                // increasing value. For example, if writeCount is 10, two missing callsigns get 11 and 12.
                synchronized (callsignCache) {
                    callsignCache.writeCount++;
                        seenAtValue = callsignCache.writeCount;
                }
                // Each callsign row is written in its own DatabaseExecutor.perform call with
                // SwitchDispatcher kind 3, not in one batch.
                final CacheStore cacheSync = callsignCache.cacheStore;
                final LabelledTimestamp row = new LabelledTimestamp(seenAtValue, normalizedCallsign);
                DatabaseExecutor.perform(cacheSync.db, false, true,
                    new SwitchDispatcher(3, cacheSync, row));
            }
            // Trim the stored rows down to the newest 1500.
            final int excess = (int) DatabaseExecutor.perform(callsignCache.cacheStore.db, true, false,
                new ReadOperatorQueries(11)) - 1500;
            // For example, a stored count of 1520 gives an excess of 20, so CacheTrimTask(20, 0)
            // is run. A count of 1500 or fewer skips the trim.
            if (excess > 0) {
                    DatabaseExecutor.perform(callsignCache.cacheStore.db, false, true,
                        new CacheTrimTask(excess, 0));
            }
            return;
        }
            case 14: {
            final WorkManagerImpl workManager = (WorkManagerImpl) first;
            // The UUID is turned into its string form before cancelWorkAndDependents is called
            // with it.
            final String value = ((UUID) second).toString();
            Clock.cancelWorkAndDependents(workManager, value);
            return;
        }
            case 15: {
            final GuardedConsumer errorSync = (GuardedConsumer) first;
            final String event = (String) second;
            errorSync.accept(event);
            return;
        }
            case 16: {
            final HistoryImporter importSync = (HistoryImporter) first;
            final String value = (String) second;
            importSync.setStatus(value);
            return;
        }
            case 17: {
            final MainActivity activity = (MainActivity) first;
            final LazyStateHolder backCallbackDelegate = (LazyStateHolder) second;
            // The back callback posted from ActivityInitializer kind 4 is registered here, on the
            // main thread, the same way the direct path registers it.
            activity.getLifecycle().addObserver(new BackCallbackObserver(backCallbackDelegate, activity));
            return;
        }
            case 18: {
            // A constraint tracker's new state handed to its listeners: each (controller, channel)
            // pair is sent the controller's verdict on the tracker's current state.
            @SuppressWarnings("unchecked") final List<ResultPair> normalizedResults = (List<ResultPair>) first;
            final ConstraintTracker decoderSync = (ConstraintTracker) second;

            for (ResultPair normalizedResult : normalizedResults) {
                final ResultPair result = normalizedResult;
                final ChannelFlow profile = result.meta;
                // Each result gets "not met" with the controller's reason when the controller
                // calls the state constrained, and the shared MET otherwise.
                final Object station0 = decoderSync.currentState;
                final ConstraintState verdict = profile.isValid(station0)
                        ? new ConstraintState(profile.getCapacity())
                        : ConstraintState.MET;
                result.payload.trySend(verdict);
            }
            return;
        }
            case 19: {
            final ActivityStateHolder importSync = (ActivityStateHolder) first;
            final ArrayList replacements = (ArrayList) second;
            final OperatorDao executor = importSync.dao;
            // The DatabaseQuery3 kind 6 call always runs. ListDispatcher kind 3 runs after it,
            // with the replacements, only when replacements has elements.
            DatabaseExecutor.perform(executor.database, false, true, new DatabaseQuery3(6));
            if (replacements.isEmpty()) {
                    return;
            }
            DatabaseExecutor.perform(executor.database, false, true, new ListDispatcher(executor, replacements, 3));
            return;
        }
            case 20: {
            // A new decode list for the decode/clock view host (the operating views' DecodeClassifier):
            // as in its setExpanded, only the expanded clock view takes the list, together with
            // the station's ready-made messages.
            final AppLogger callback = (AppLogger) first;
            final List normalized = (List) second;
            final DecodeClassifier summary = callback.bridge.activity.views.gridSource;
            if (summary != null && summary.hidden) {
                    ((ClockHost) summary.view).updateItems(normalized, ((LocalCacheStore) summary.cache).buildMessages());
            }
            return;
        }
            case 21: {
            // A tap on a decode row of the decode list: first is the activity bridge, second the
            // row's decode.
            final MainActivityBridge decoderRuntime = (MainActivityBridge) first;
            final Candidate entry = (Candidate) second;
            final QrzLogbookPanel owner = decoderRuntime.activity.ui.decodePanel;
                // The decode is turned into a SpotEntry only to get its hash, which is then looked
                // for among the panel adapter's current rows.
                SpotEntry message = SpotEntry.fromSpot(entry, "", Collections.emptyList());
                TimeoutState timeout = (TimeoutState) owner.model;
                MultiViewAdapter adapter = (MultiViewAdapter) owner.qrzService;
                @SuppressWarnings("unchecked")
                final ArrayList<SpotEntry> rows = (ArrayList<SpotEntry>) adapter.items;
                final long messageKey = message.hash;
                boolean exists = false;
                for (final SpotEntry candidate : rows) {
                    if (candidate.hash == messageKey) {
                        exists = true;
                        break;
                    }
                }
                // The tapped row must still be listed and, if a target is pending, be that target.
                final long pendingTrigger = timeout.lastSeen;
                // Long.MIN_VALUE in lastSeen means no target is pending. For example, with
                // lastSeen at Long.MIN_VALUE any listed row is accepted. With lastSeen 42, a
                // listed row whose hash is 17 is rejected.
                final boolean valid = pendingTrigger == Long.MIN_VALUE
                        ? exists
                        : pendingTrigger == messageKey && exists;
                if (!valid) {
                        // A rejected tap logs the callsign with reason
                        // target-changed-during-gesture and shows a short toast; nothing is
                        // deferred.
                        decoderRuntime.logInfoToFile(
                        "UI|event=TAP_REJECTED|action=decode-call:" + entry.callsign
                                + "|reason=target-changed-during-gesture");
                    Toast.makeText(decoderRuntime.activity, R.string.decode_list_updated, Toast.LENGTH_SHORT).show();
                    return;
                }
            final DecodeQueue hopSync = decoderRuntime.activity.components.decodeQueue;
            final ReceiveHostAdapter qsoLifecycle = (ReceiveHostAdapter) hopSync.receiveHost;
            final String callsign = entry != null ? entry.callsign : null;
            // Without a callsign there is no station to work, so the tap ends with a notice.
            if (callsign == null) {
                    qsoLifecycle.showNotice("Decoded message does not identify a station to work.");
                    return;
            }
            final MainActivity current = qsoLifecycle.activity;
            final Band currentBand = current.services.clock.getOperatingBand();
            // The decode's mode must equal the current mode. Its band is compared only when the
            // clock reports an operating band, so a null band lets any band through.
            if (entry.qso != ((ActivityBinding) current.controllers.ui).currentMode()
                    || (currentBand != null && entry.prediction != currentBand)) {
                    qsoLifecycle.showStatus("That decoded row is from another mode or band. Select a current decode.");
                    return;
            }
            final AppLogger stationSync = qsoLifecycle.activity.ignoreList;
            final SpotCacheManager senderIdentity = stationSync.store;
            final PolicyResult ignore;
            synchronized (senderIdentity) {
                ignore = senderIdentity.lookup(callsign);
            }
            final boolean suppressed = ignore.ignored;
            // An ignored station is logged and its ignore shown instead of being worked.
            if (suppressed) {
                    stationSync.log(
                    "UI|event=TAP_REJECTED|action=decode-call:" + callsign + "|reason=station-ignored");
                    qsoLifecycle.showNotice(callsign + " " + ignore.text);
                    return;
            }
            // Only decodes whose isActionable() is true go through the AP-mode policy. OFF and
            // SHOW_ONLY refuse them and MANUAL_CONFIRM asks first. Any other mode lets them go on
            // to deferCandidate like any other decode.
            if (entry.isActionable()) {
                ApDecodeMode apMode = ((ActivityBinding) qsoLifecycle.activity.controllers.ui).apMode();
                if (apMode == ApDecodeMode.OFF || apMode == ApDecodeMode.SHOW_ONLY) {
                        qsoLifecycle.showNotice("AP decode is display-only under the current Station Setup policy.");
                    return;
                }
                if (apMode == ApDecodeMode.MANUAL_CONFIRM) {
                    final ClockHost workSync = qsoLifecycle.activity.services.clock;
                    final MainActivity workActivity = ((MainActivityBridge) workSync.bridge).activity;
                    // The confirmation is bound to the current transmit slot; UiUpdate kind 12
                    // drops it once that slot has changed.
                    UiUpdate workAp = new UiUpdate(workSync, entry,
                                ((TxCoordinator) hopSync.coordinator).currentStatus().second, 12);
                        // Accepting runs UiUpdate through DialogClickListener kind 1. Cancel has
                        // no listener, so the dialog closes and the decode is not deferred.
                        new AlertDialog.Builder(workActivity)
                            .setTitle(R.string.qso_accept_ap_title)
                            .setMessage(entry.text
                                + "\n\nAP decoding matched an expected message but did not produce an independent CRC-validated decode.")
                            .setPositiveButton(R.string.qso_accept_ap, new DialogClickListener(1, workAp))
                            .setNegativeButton(R.string.action_cancel, null)
                            .show();
                    return;
                }
            }
                // Every tap that passes the checks above ends here, except an AP decode under
                // MANUAL_CONFIRM.
                hopSync.deferCandidate(entry);
            return;
        }
            case 22: {
            final DecodeSession facts = (DecodeSession) first;
            final SpotWindow discovery = (SpotWindow) second;

                facts.diagnostics.publishWatchAlerts(discovery);
            return;
        }
            case 23: {
            // A tap on a decode filter button: first is the activity bridge, second the filter.
            final MainActivityBridge host = (MainActivityBridge) first;
            final TrafficFilter filter = (TrafficFilter) second;

            // Every tap is logged, with the filter's name lowercased in the root locale, before
            // setFilterMode reports whether anything changed.
            host.logInfoToFile("UI|event=TAP|action=decode-filter:"
                + filter.name().toLowerCase(Locale.ROOT) + "|view=Button");
            // The decode list is redrawn only when the filter changed.
            final QrzLogbookPanel decodePanel = host.activity.ui.decodePanel;
            if (decodePanel.setFilterMode(filter)) {
                    decodePanel.refresh();
            }
            return;
        }
            case 24: {
            final QsoCompletionController coordinator = (QsoCompletionController) first;
            final ArrayList installed = (ArrayList) second;

            if (installed.size() > 0) {
                    installed.get(0).getClass();

                    // As UiUpdate kind 4: a batch with an element ends here.
                    CollectionOps.rejectElement(installed.get(0));
            } else {
                    // The cooldown save is done: later cooldowns may be saved again.
                    coordinator.stopped = false;

                    coordinator.saveCooldowns(true);
            }
            return;
        }
            case 25: {
            final DiagnosticLog diagnostics = (DiagnosticLog) first;
            final CountDownLatch completed = (CountDownLatch) second;
            // countDown is in finally so threads waiting on the latch are released even when
            // writePending() throws.
            try {
                    diagnostics.writePending();
            } finally {
                completed.countDown();
            }
            return;
        }
            case 26: {
            final QsoLogStore logStore = (QsoLogStore) first;
            @SuppressWarnings("unchecked") final ArrayList<File> files = (ArrayList<File>) second;
            try {
                final ArrayList<Uri> uris = new ArrayList<>();
                ClipData clipData = null;
                // The first file's Uri starts the ClipData, labelled with that file's name, and
                // the rest are added as items. The same Uris also go in EXTRA_STREAM.
                for (final File file : files) {
                    final Uri uri = logStore.toContentUri(file);
                    uris.add(uri);
                    if (clipData == null) {
                            clipData = ClipData.newRawUri(file.getName(), uri);
                    } else {
                        clipData.addItem(new ClipData.Item(uri));
                    }
                }
                // The intent is typed as plain text and carries a fixed subject. The chooser is
                // started from the log store's activity.
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                        .setType("text/plain")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        .putExtra(Intent.EXTRA_SUBJECT, "BelleTo ADIF logs")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Setting the ClipData lets the read-grant flag cover every Uri it holds for the
                // app picked in the chooser.
                intent.setClipData(clipData);
                ((Activity) logStore.base).startActivity(Intent.createChooser(intent, "Share BelleTo ADIF log"));
            } catch (RuntimeException error) {
                    // A failure while building or launching the share logs its message. It then
                    // posts TaskRunnable4 kind 8, with the chooser title and the error, through
                    // the activity binding.
                    logStore.logInfo("Could not open multi-file export share sheet: " + error.getMessage());
                    ((ActivityBinding) ((MainActivityBridge) logStore.op).activity.services.binding).post(
                                new TaskRunnable4(logStore, "Share BelleTo ADIF log", error, 8));
            }
            return;
        }
            case 27: {
            final QsoLogStore dialogs = (QsoLogStore) first;
            final AlertDialog dialog = (AlertDialog) second;
                // A fresh AppSupport is built from the log store's activity and its ThemeColors.a
                // colours, only to style this dialog's buttons.
                new AppSupport((Activity) dialogs.base,
                        ThemeColors.a((Activity) dialogs.base)).styleDialogButtons(dialog, 600);
            return;
        }
            case 28: {
            final QsoLogStore logStore = (QsoLogStore) first;
            final FileOpener revision = (FileOpener) second;
            try {
                // Any failure, including from openFile(), is reported through logStore.logFailure
                // under the export-diagnostics label.
                final File archive = revision.openFile();
                // On success the archive path is logged. CallbackTask kind 5 is then posted
                // through the activity binding with the file, the zip type and the chooser title.
                logStore.logInfo("export-diagnostics ready: " + archive.getAbsolutePath());
                ((ActivityBinding) ((MainActivityBridge) logStore.op).activity.services.binding).post(
                        new CallbackTask(logStore, archive, "application/zip", "Share BelleTo diagnostics", 5));
            } catch (Exception | LinkageError error) {
                    logStore.logFailure("export-diagnostics", "Share BelleTo diagnostics", error);
            }
            return;
        }
            default: {
            final QsoLogStore logStore = (QsoLogStore) first;
            final AdifExportJob revision = (AdifExportJob) second;
            try {
                // The export job runs on this task's thread. Its files, if any, are logged by
                // count and passed to shareLogs.
                final ArrayList<File> exports = revision.run();
                // An empty result is turned into a failure, so shareLogs() is never called with an empty
                // list.
                if (exports.isEmpty()) {
                        throw new IOException("No export files were created.");
                }
                logStore.logInfo("export-adif ready: " + exports.size() + " file(s)");
                logStore.shareLogs(exports);
            } catch (Exception | LinkageError error) {
                    // Any exception or linkage error, including the empty-result IOException, is
                    // reported under the export-adif label.
                    logStore.logFailure("export-adif", "Share BelleTo ADIF log", error);
            }
        }
        }
    }

    public DispatchTask(AutoCqController2 rx, CqTransmitSession transport, int seq) {
        // seq is not used; the task behaves as kind 10, with rx and transport as its arguments.
        this(10, rx, transport);
    }

    public DispatchTask(DecodeSession command, SlotKind payloadSupplier, SpotWindow lock) {
        // payloadSupplier is not used; command and lock become first and second of kind 22.
        this(22, command, lock);
    }
}
