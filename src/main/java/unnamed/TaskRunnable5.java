/*
 * Runs one of many unrelated small jobs chosen by id, each casting payload to the type that job
 * expects, so a single Runnable class can be posted to handlers, executors or timers for all of
 * them. Some jobs repeat or loop: id 12 reposts itself to the main thread when run on another
 * thread, the default id reposts itself every three minutes, and ids 14 and 18 loop until their
 * pending work runs out. An id paired with a payload of another type fails with
 * ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public final class TaskRunnable5 implements Runnable {
    /**
     * Selects the job in run; ids 0 to 28 have their own cases, and any other id runs the
     * spot-count refresh.
     */
    public final int id;
    public final Object payload;

    public TaskRunnable5(int id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0: {
                // A null Runnable payload is allowed and does nothing.
                if ((Runnable) this.payload != null) {
                    ((Runnable) this.payload).run();
                }
                break;
            }
            case 1: {
                // The list's adapter must be a BaseAdapter; notifying it makes the list redraw
                // from its current data.
                ListView list = (ListView) this.payload;
                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                break;
            }
            case 2: {
                ((Runnable[]) this.payload)[0].run();
                break;
            }
            case 3: {
                TextView view = ((LotwBackupDialogController) this.payload).backupTitle;
                if (view != null) {
                    view.setText(R.string.lotw_backup_absent);
                }
                break;
            }
            case 4: {
                // Overwrites the buffer in place with zeros, so any holder of the same array sees
                // only zeros afterwards.
                Arrays.fill((byte[]) this.payload, (byte) 0);
                break;
            }
            case 5: {
                RadioPanelController panel = (RadioPanelController) this.payload;
                // Ids 5 and 6 do the same thing: they drain the activity's UI task queue.
                panel.host.host.activity.uiTasks.drain();
                break;
            }
            case 6: {
                RadioPanelController panel = (RadioPanelController) this.payload;
                panel.host.host.activity.uiTasks.drain();
                break;
            }
            case 7: {
                // The diagnostics text is built when this runs, from the current clock reading,
                // and both export buttons receive that same text.
                ActivityBinding binding = (ActivityBinding) ((ReceiveHostAdapter) this.payload).activity.services.binding;
                DatabaseTransfer transfer = binding.host.activity.databaseTransfer;
                String diagnostics = binding.buildDiagnostics(Clock.source.getAsLong());
                DiagnosticsSupplier onComplete = new DiagnosticsSupplier(binding, 3);
                DiagnosticsSupplier onFailure = new DiagnosticsSupplier(binding, 4);
                Activity activity = transfer.activity;
                // Nothing is shown for a finishing or destroyed activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Dialog shown = (AlertDialog) transfer.activeDialog;
                    // Only one export choice dialog at a time.
                    if (shown == null || !shown.isShowing()) {
                        // The last listener argument tells the two choices apart, 0 for the
                        // save-locally button and 1 for the share button; cancel has no listener
                        // and only closes the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.export_diagnostics)
                                .setMessage(R.string.diagnostics_export_choice)
                                .setPositiveButton(R.string.diagnostics_save_locally,
                                        new ExportChoiceListener(transfer, diagnostics, onComplete, onFailure, 0))
                                .setNeutralButton(R.string.diagnostics_share,
                                        new ExportChoiceListener(transfer, diagnostics, onComplete, onFailure, 1))
                                .setNegativeButton(android.R.string.cancel, null).create();
                        dialog.setOnDismissListener(new DismissListener3(6, transfer, dialog));
                        dialog.setOnShowListener(new DialogSetupListener(transfer, dialog, 3));
                        // Stored before show, so a second run while this dialog is showing finds
                        // it and does nothing.
                        transfer.activeDialog = dialog;
                        dialog.show();
                    }
                }
                break;
            }
            case 8: {
                RadioOperatingController radioSetupPanel = (RadioOperatingController) this.payload;
                ((ClubLogPanel) radioSetupPanel.second).reset();
                break;
            }
            case 9: {
                PositionTracker gpsController = (PositionTracker) this.payload;
                gpsController.scheduleRequest();
                break;
            }
            case 10: {
                CqTransmitBridge callsignPlan = (CqTransmitBridge) this.payload;
                MainActivityBridge mainActivityBridge = (MainActivityBridge) callsignPlan.host.bridge;
                mainActivityBridge.stopRadioSession();
                mainActivityBridge.stopRadioPolling();
                break;
            }
            case 11: {
                OperatingStatePersister store = (OperatingStatePersister) this.payload;
                long slot;
                ActivityLog state;
                // Phase 4 means already finished, so a repeat run returns; phase 1 is refused with
                // an exception; any other phase moves to 3. The last write time and state are
                // copied under the lock, so the loading and saving below run without holding it.
                synchronized (store) {
                    int phase = store.phase;
                    if (phase == 4) {
                        return;
                    }
                    if (phase == 1) {
                        throw new IllegalStateException("Persistence is still open.");
                    }
                    store.phase = 3;
                    slot = store.lastWriteMillis;
                    state = store.lastState;
                }
                // A slot of 0 means nothing was written, so nothing is saved; otherwise a missing
                // cached state is loaded from the radio port for that slot and cached before it is
                // saved to the fallback store.
                if (slot > 0L) {
                    if (state == null) {
                        state = store.radioPort.loadState(slot);
                        synchronized (store) {
                            store.lastState = state;
                        }
                    }
                    store.fallbackStore.save(state);
                }
                // This reset to phase 4 is reached only when the save above did not throw; an
                // exception leaves the phase at 3.
                synchronized (store) {
                    store.lastState = null;
                    store.persistedAt = 0L;
                    store.lastWriteMillis = 0L;
                    store.phase = 4;
                }
                break;
            }
            case 12: {
                PresentationScheduler authority = (PresentationScheduler) this.payload;
                EnumSet<RunMode> requested = authority.pendingFlags;
                MainActivity activity = authority.host.activity;
                // Rendering must happen on the main thread; on any other thread the job reposts
                // itself to the handler and returns without touching the pending state.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    authority.handler.post(new TaskRunnable5(12, authority));
                    break;
                }
                // The pending flags and count are copied, then cleared, before rendering, and
                // scheduled is reset, so this run works on a fixed set of requests.
                EnumSet<RunMode> flags = EnumSet.copyOf(requested);
                int requests = authority.pendingCount;
                requested.clear();
                authority.pendingCount = 0;
                authority.scheduled = false;
                if (!flags.isEmpty() && !activity.isFinishing() && !activity.isDestroyed()) {
                    long started = Clock.now();
                    long workflow = 0L;
                    if (flags.contains(RunMode.WORKFLOW)) {
                        long s = Clock.now();
                        RadioStatusPublisher panel = activity.ui.setupPanel;
                        if (panel != null) {
                            panel.refreshStatus();
                        }
                        workflow = Clock.now() - s;
                    }
                    long decodes = 0L;
                    if (flags.contains(RunMode.DECODES)) {
                        long s = Clock.now();
                        RadioStatusPublisher panel = activity.ui.setupPanel;
                        if (panel != null) {
                            panel.refreshDecodeList();
                        }
                        decodes = Clock.now() - s;
                    }
                    long completed = Clock.now();
                    long duration = Math.max(0L, completed - started);
                    long lastDiagnostic = authority.lastRequestTime;
                    // Log slow renders, and otherwise at most once a minute.
                    if (duration >= 16L || lastDiagnostic <= 0L || completed - lastDiagnostic >= 60000L) {
                        StringBuilder message = new StringBuilder("UI_RENDER|durationMs=");
                        message.append(duration).append("|workflowMs=").append(workflow);
                        CodeUtils.appendLong(message, "|decodeMs=", decodes, "|workflow=");
                        message.append(flags.contains((RunMode.WORKFLOW))).append("|decodes=")
                                .append(flags.contains((RunMode.DECODES))).append("|requests=")
                                .append(requests).append("|coalesced=")
                                .append(Math.max(0, requests - flags.size())).append("|decodeItems=");
                        QrzLogbookPanel decodePanel = activity.ui.decodePanel;
                        // A missing panel or container counts as 0.
                        message.append(decodePanel == null ? 0
                                        : ((ArrayList) ((MultiViewAdapter) decodePanel.qrzService).items).size())
                                .append("|decodeViews=");
                        ViewGroup decodeContainer = activity.ui.decodeContainer;
                        message.append(decodeContainer == null ? 0 : decodeContainer.getChildCount())
                                .append("|workflowViews=");
                        ViewGroup workflowContainer = activity.ui.workflowContainer;
                        message.append(workflowContainer == null ? 0 : workflowContainer.getChildCount());
                        ((ActivityBinding)activity.services.binding).logMessage(message.toString());
                        authority.lastRequestTime = completed;
                    }
                }
                break;
            }
            case 13: {
                DatabaseTransfer payload = (DatabaseTransfer) this.payload;
                ((ActivityBinding) payload.transferDeps).showNotice(payload.activity.getString(R.string.operator_database_export_complete));
                break;
            }
            case 14: {
                WaterfallThread thread = (WaterfallThread) this.payload;
                try {
                    while (true) {
                        // frameCounter counts consumed frames and published counts submitted
                        // ones; equal values mean nothing is pending.
                        long submitted = thread.published.get();
                        // When caught up, the thread parks until the producer unparks it, or
                        // returns once stopped with nothing pending.
                        if (thread.frameCounter >= submitted) {
                            if (!thread.stopped) {
                                LockSupport.park(thread);
                                continue;
                            }
                            return;
                        }
                        // Frames sit in a ring; with 8 segments, frame 10 is read from slot 2.
                        int slot = (int) (thread.frameCounter % thread.segments.length);
                        WaterfallSegment frame = thread.segments[slot];
                        try {
                            // After stop, pending frames are still released and counted but are no
                            // longer rendered.
                            if (!thread.stopped) {
                                WaterfallView view = (WaterfallView) ((DeviceController) thread.source).target;
                                view.submitSamples(frame.samples, frame.offset, frame.length, frame.sampleRate, false, frame.discontinuity, true);
                            }
                        } catch (RuntimeException | LinkageError ignored) {
                            // A frame that fails to render is dropped.
                        } finally {
                            // Runs even when rendering throws, so a failing frame is released and
                            // skipped rather than read again.
                            frame.release();
                            thread.frameCounter++;
                            // Publishes the consumed count with an ordered lazy write, which the
                            // producer side can read to reuse slots.
                            thread.readIndex.lazySet(thread.frameCounter);
                        }
                    }
                } finally {
                    // On any exit every segment is released, pending or not; the loop above leaves
                    // only by return or exception, so control never falls into case 15.
                    WaterfallSegment[] segments = thread.segments;
                    int length = segments.length;
                    for (int i = 0; i < length; i++) {
                        segments[i].release();
                    }
                }
            }
            case 15: {
                LogbookRepository store = (LogbookRepository) this.payload;
                // Reads whichever client the reference holds when this runs, and hands it with the
                // callsign to a task posted on the logger's bridge.
                MqttClient client = (MqttClient) ((AtomicReference) store.store).get();
                StateBridge bridge = ((RadioLogger) store.sessionKey).bridge;
                String callsign = (String) store.settings;
                bridge.post(new OperatorTaskRunnable(store, callsign, client, 26));
                break;
            }
            case 16: {
                QsoSyncManager manager = (QsoSyncManager) this.payload;
                long now = Clock.source.getAsLong();
                // refreshQrzState runs for every status before branching. Status 3 enqueues a
                // drain, 4 asks for API key validation, 2 enqueues a drain and shows a
                // verification notice, and any other status stops after the refresh.
                int status = ((QrzConfigGuard) manager.importActive).validate(now);
                manager.refreshQrzState();
                if (status == 3) {
                    ((DrainWorkScheduler) manager.programStates).enqueueDrain();
                    break;
                }
                if (status == 4) {
                    ((SyncFeedback) manager.generation).owner
                            .showMessage("QRZ Logbook uploads require API key validation.");
                    break;
                }
                if (status == 2) {
                    ((DrainWorkScheduler) manager.programStates).enqueueDrain();
                    ((SyncFeedback) manager.generation).owner
                            .showMessage("At least one QRZ QSO needs verification. Open its QRZ status for the specific reason; other QSOs may already be Verified.");
                    break;
                }
                break;
            }
            case 17: {
                RuntimeServiceHub dependencies = (RuntimeServiceHub) this.payload;
                dependencies.scheduleDeferredStart(0);
                break;
            }
            case 18: {
                LikelihoodSaver saver = (LikelihoodSaver) this.payload;
                // The loop leaves only through return, so control never reaches case 19.
                while (true) {
                    String snapshot;
                    synchronized (saver) {
                        // Takes the newest snapshot and clears the slot under the lock; the commit
                        // below runs outside the lock, so a newer snapshot can be queued
                        // meanwhile. When none is left, saving is cleared and any waiters are
                        // woken.
                        snapshot = saver.pendingSnapshot;
                        saver.pendingSnapshot = null;
                        if (snapshot == null) {
                            saver.saving = false;
                            saver.notifyAll();
                            return;
                        }
                    }
                    try {
                        // commit writes synchronously and reports success, so a false result is
                        // turned into a failure and handled like any other exception.
                        if (!saver.prefs.edit().putString("qso_likelihood_calibration_v1", snapshot).commit()) {
                            throw new IllegalStateException("Scoring snapshot was not committed");
                        }
                    } catch (RuntimeException | LinkageError exception) {
                        // Keep the unsaved snapshot unless a newer one is already waiting.
                        synchronized (saver) {
                            if (saver.pendingSnapshot == null) {
                                saver.pendingSnapshot = snapshot;
                            }
                            saver.saving = false;
                            saver.notifyAll();
                        }
                        String message = "QSO scoring save failed; snapshot retained: " + exception;
                        try {
                            // A failing warning sink is ignored; the job ends after the first
                            // failed save without retrying.
                            saver.warningSink.accept(message);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                        return;
                    }
                }
            }
            case 19: {
                QsoCommitter result = (QsoCommitter) this.payload;
                // The callback runs first; if it throws, the refresh and both stops are skipped.
                result.callback.run();
                MainActivityBridge host = result.host;
                host.refreshOperatingView();
                host.stopRadioSession();
                host.stopRadioPolling();
                break;
            }
            case 20: {
                ClockHost manager = (ClockHost) this.payload;
                QsoActionPanel panel = manager.bridge.activity.queuePanel;
                ((CycleController) panel.pendingTask).stop();
                panel.queueCallsign("Operator stopped QSO");
                break;
            }
            case 21: {
                MainActivityBridge host = (MainActivityBridge) this.payload;
                host.resumeOperating();
                break;
            }
            case 22: {
                DeferredAction action = (DeferredAction) this.payload;
                try {
                    // RuntimeExceptions and LinkageErrors go to onFailure instead of propagating;
                    // any other Error still propagates.
                    action.run();
                } catch (RuntimeException | LinkageError exception) {
                    action.onFailure();
                }
                break;
            }
            case 23: {
                ConfigSource source = (ConfigSource) this.payload;
                source.attached.set(false);
                source.reload();
                break;
            }
            case 24: {
                RfPowerState encoder = (RfPowerState) this.payload;
                if (encoder.armed) encoder.dirty = true;
                break;
            }
            case 25: {
                OperatorDao payload = (OperatorDao) this.payload;
                AdifLotwUtils.runExclusive(payload.database, false, true, new ReadOperatorQueries(29));
                break;
            }
            case 26: {
                PendingWriter scheduler = (PendingWriter) this.payload;
                scheduler.flush();
                break;
            }
            case 27: {
                SpaceWeatherMonitor task = (SpaceWeatherMonitor) this.payload;
                // The tick reference is cleared first because this tick has fired; scheduleTick at
                // the end sets up the next one only while the monitor is started and not closed.
                task.scheduledTick = null;
                if (!task.closed && task.started) {
                    task.setInternetAvailable(task.checkConnectivity());
                    // Without internet, refresh is not attempted; the listener is notified when
                    // offline or when refresh returns false.
                    boolean completed = task.internetAvailable && task.refresh(false);
                    if (!completed) {
                        task.notifyListener();
                    }
                    task.scheduleTick();
                }
                break;
            }
            case 28: {
                RadioLogger logger = (RadioLogger) this.payload;
                // Clears the timer reference first because it has fired; the refresh calls below
                // run whether or not a flush happened.
                logger.pendingTimer = null;
                if (logger.enabled && logger.pendingCall != null) {
                    String sessionKey = logger.lastCallsign;
                    RuntimeServiceHub settings = logger.bridge.host.host.activity.settings;
                    String callsign = settings == null ? "" : settings.callsign();
                    // The session key is the trimmed, upper-cased callsign, then '|', then the
                    // mode label: ' k1abc ' in a mode labelled FT8 gives 'K1ABC|FT8', and with no
                    // settings the key is '|FT8'.
                    String currentSessionKey = callsign.trim().toUpperCase(Locale.US) + "|" + logger.bridge.host.host.bridge.getCurrentMode().label;
                    // Flush when the callsign or mode changed since the pending entry was started.
                    if (!sessionKey.equals(currentSessionKey)) logger.flush();
                }
                logger.bridge.host.refresh();
                logger.refreshState();
                break;
            }
            default: {
                SessionAdapter manager = (SessionAdapter) this.payload;
                manager.refreshSpotCount();
                // The spots-badge adapter reaches the activity the way refreshSpotCount does.
                MainActivity activity = ((SpotsBadgeBinding) manager.target).panel.bridge.activity;
                if (activity.ui.statusView != null) {
                    // Reposts this same task, with the same id and payload, 180000 ms (3 minutes)
                    // later, but only while the status view exists, so the cycle stops once the
                    // view is gone.
                    activity.mainHandler.postDelayed(this, 3 * 60L * 1000L);
                }
                RadioLogger logger = activity.radioLogger;
                if (logger != null) {
                    // The logger may be absent, and then the flush is skipped.
                    logger.flush();
                }
                break;
            }
        }
    }
}
