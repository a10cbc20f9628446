/*
 * Packs many small deferred tasks into one Runnable: the constructor stores an integer kind and an
 * untyped payload, and run switches on the kind, casts the payload to the type that branch expects
 * and performs one action on it. Most branches forward to a single method on that object. The
 * larger ones coalesce cache refreshes, drain pending audio observations, migrate the legacy
 * callsign preference into the local database, keep the continuous receive loop alive, and handle
 * GNSS lock timeouts. Kind 16 runs recordRxAudio, a blocking capture loop that creates its own
 * kind 17 instance to release the AudioRecord it used.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.LocalCacheDatabase;
import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Each instance performs exactly one action, chosen when it is built, so the same object can be
 * posted to a handler or executor and re-posted later without new state.
 */
public final class DispatchRunnable4 implements Runnable {
    /**
     * Selects the branch of run; values 0 to 28 have dedicated cases and any other value treats
     * the payload as a Consumer and passes it null.
     */
    public final int kind;
    /**
     * Holds the object the chosen branch acts on; its runtime type must match the cast in that
     * branch, or run throws ClassCastException.
     */
    public final Object payload;

    public DispatchRunnable4(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every case ends in return, so no branch falls through into the next.
        switch (kind) {
            case 0:
                // The logbook view reads its snapshot again, activations included.
                ((LogbookView) payload).reload();
                return;
            case 1:
                ((LogbookView) payload).reload();
                return;
            case 2: {
                // Refreshes are coalesced through two flags: refreshPending is cleared before the
                // work starts, so any request that arrives during the refresh sets it again and is
                // picked up by the finally block below.
                ActivationLocationCache ntpClock = (ActivationLocationCache) payload;
                synchronized (ntpClock) {
                    ntpClock.refreshPending = false;
                    // A cache closed before this task ran skips the refresh and only clears
                    // refreshing, so nothing stays marked as in progress.
                    if (ntpClock.closed) {
                        ntpClock.refreshing = false;
                        return;
                    }
                }
                try {
                    try {
                        // The repository refresh runs outside the lock so that other threads can
                        // still request a refresh or close the cache while it is in progress.
                        ntpClock.repository.refresh(Clocks.CLOCK.getAsLong());
                    } catch (RuntimeException | LinkageError refreshError) {
                        // The failure becomes a status string for errorSink instead of
                        // propagating, so the finally block still resets the flags and can
                        // reschedule.
                        String status = "Shared activation location cache refresh failed: "
                                + ActivationLocationCache.describeError(refreshError);
                        try {
                            ntpClock.errorSink.accept(status);
                        } catch (RuntimeException | LinkageError ignoredStatusFailure) {
                            // Reporting is best effort.
                        }
                    }
                } finally {
                    synchronized (ntpClock) {
                        ntpClock.refreshing = false;
                        // Reschedules only when a request arrived during this refresh and the
                        // cache is still open; otherwise the cycle ends here with refreshing
                        // false.
                        if (!ntpClock.closed && ntpClock.refreshPending) {
                            ntpClock.scheduleRefresh();
                        }
                    }
                }
                return;
            }
            case 3:
                ((QsoActionPanel) payload).refreshQueueList();
                return;
            case 4: {
                // The payload is a one-element array, so the dialog can be stored after this task
                // was created; an empty slot means there is nothing to dismiss.
                Dialog dialog = ((AlertDialog[]) payload)[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            }
            case 5:
                // The activity's USB and audio monitor unregisters its receivers when closed.
                ((UsbAudioMonitor) payload).close();
                return;
            case 6:
                ((ActivationDialogController) payload).buildActivationDialog(null);
                return;
            case 7: {
                // Each pass takes one observation, clears the slot, and then analyzes it without
                // holding the lock, so the producer can store a newer observation in the meantime.
                AudioSlotFinder observer = (AudioSlotFinder) payload;
                // The loop drains until no observation is pending. dialogPending is cleared under
                // the lock at that moment, so a later post can schedule a new drain.
                while (true) {
                    // Takes the pending observation under the lock and analyzes it outside.
                    Object lock = observer.observationLock;
                    DecodeJob observation;
                    synchronized (lock) {
                        // Closing wins over pending work: the slot is emptied and dialogPending is
                        // reset without analyzing anything.
                        if (observer.closed) {
                            observer.observation = null;
                            observer.dialogPending = false;
                            return;
                        }
                        observation = observer.observation;
                        observer.observation = null;
                        if (observation == null) {
                            observer.dialogPending = false;
                            return;
                        }
                    }
                    try {
                        observer.analyzeObservation(observation);
                    } catch (RuntimeException | LinkageError technicalFailure) {
                        // The failure is logged and the loop continues, so one bad observation
                        // does not stop later ones from being analyzed.
                        String message = "Audio slot observation failed safely: "
                                + technicalFailure.getClass().getSimpleName()
                                + ": " + technicalFailure.getMessage();
                        try {
                            observer.host.logMessage(message);
                        } catch (RuntimeException | LinkageError messageFailure) {
                            // Reporting is best effort.
                        }
                    }
                }
            }
            case 8: {
                // The payload is an AtomicReference, so the worker may be set or replaced after
                // this task was created; a null reference means there is no worker to close.
                LookupWorker lookupWorker = (LookupWorker) ((AtomicReference) payload).get();
                if (lookupWorker != null) {
                    lookupWorker.close();
                }
                return;
            }
            case 9: {
                // Copies the cache's collaborators into locals, migrates the legacy preference
                // string into the database when present, then loads the database contents into
                // memory; migrationState records whether the in-memory load can rely on the
                // database alone.
                CallsignCache callsignCache = (CallsignCache) payload;
                LocalCacheDatabase database = callsignCache.database;
                CacheStore store = callsignCache.cacheStore;
                SharedPreferences preferences = callsignCache.preferences;
                Consumer errorSink = callsignCache.errorSink;
                int migrationState;
                migration: {
                    // No preferences object or no legacy key means there is nothing to migrate, so
                    // migrationState becomes 1 directly.
                    if (preferences != null && preferences.contains("callsign_hash_dictionary")) {
                        // Every failure path breaks out of this block with a reported reason and
                        // leaves migrationState at 0; only the full success path jumps past it
                        // with migrationState 1.
                        legacyCheck: {
                            Object legacyValue;
                            try {
                                legacyValue = preferences.getAll().get("callsign_hash_dictionary");
                            } catch (RuntimeException preferencesReadFailure) {
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=preferences_unavailable");
                                break legacyCheck;
                            }
                            if (!(legacyValue instanceof String)) {
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=invalid_legacy_type");
                                break legacyCheck;
                            }
                            String legacy = (String) legacyValue;
                            // The SHA-256 fingerprint of the legacy text is compared with the
                            // sourceFingerprint stored after an earlier verified copy, to detect a
                            // preference edited after that copy.
                            String oldHash = StationUtils.sha256Hex(legacy.getBytes(StandardCharsets.UTF_8));
                            // Reads the stored migration state for the callsign-hash-v1 key; null
                            // means no verified copy exists yet, so the data must be parsed and
                            // copied below.
                            LocalCacheMigrationState state = (LocalCacheMigrationState) DatabaseExecutor.perform((Scheduler) store.db, true, false,
                                    new SyncQueryTask(6, "callsign-hash-v1"));
                            // A stored state whose fingerprint differs from the current legacy
                            // text stops the migration, so the legacy value is neither removed nor
                            // copied again.
                            if (state != null && !oldHash.equals(state.sourceFingerprint)) {
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=legacy_changed_after_verified_copy");
                                break legacyCheck;
                            }
                            if (state == null) {
                                ArrayList dictionary;
                                try {
                                    dictionary = BelletoUtils.parseCallsignList(legacy);
                                } catch (RuntimeException parseFailure) {
                                    BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=invalid_legacy_data");
                                    break legacyCheck;
                                }
                                try {
                                    CopyVerifyTask task = new CopyVerifyTask(store, dictionary, oldHash);
                                    // The copy runs inside one database transaction and is
                                    // followed by an integrity quick check; a failed check is
                                    // thrown so it is reported together with copy failures.
                                    database.runInTransaction(task);
                                    if (!BelletoUtils.isQuickCheckOk(database)) {
                                        throw new IllegalStateException("Local cache integrity verification failed.");
                                    }
                                } catch (RuntimeException | LinkageError databaseCopyFailure) {
                                    BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN",
                                            "FAILED|reason=database_copy|error="
                                                    .concat(databaseCopyFailure.getClass().getSimpleName()));
                                    break legacyCheck;
                                }
                            } else if (!BelletoUtils.isQuickCheckOk(database)) {
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=database_integrity");
                                break legacyCheck;
                            }
                            Object verifiedDictionary;
                            try {
                                // The preference is read again just before removal, so a value
                                // changed during the copy is detected and kept.
                                verifiedDictionary = preferences.getAll().get("callsign_hash_dictionary");
                            } catch (RuntimeException recheckFailure) {
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=legacy_recheck");
                                break legacyCheck;
                            }
                            if (verifiedDictionary instanceof String && legacy.equals(verifiedDictionary)) {
                                boolean legacyRemoved = false;
                                try {
                                    // commit is synchronous and returns whether the write
                                    // succeeded; an exception leaves legacyRemoved false and takes
                                    // the restore path.
                                    legacyRemoved = preferences.edit().remove("callsign_hash_dictionary").commit();
                                } catch (RuntimeException legacyRemovalFailure) {
                                    // Handled by the check below.
                                }
                                // Success requires both a true commit and the key actually being
                                // gone from the preferences.
                                if (legacyRemoved && !preferences.contains("callsign_hash_dictionary")) {
                                    StringBuilder builder = new StringBuilder("OK|records=");
                                    ArrayList records = new ArrayList<>();
                                    // The records are read back only to count them, for example
                                    // "OK|records=42" when the store returns 42 entries.
                                    for (LabelledTimestamp entry : (List<LabelledTimestamp>) DatabaseExecutor.perform(
                                            (Scheduler) store.db, true, false, new ReadOperatorQueries(10))) {
                                        records.add(entry.label);
                                    }
                                    BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", builder.append(records.size()).toString());
                                    migrationState = 1;
                                    break migration;
                                }
                                // Restore the legacy value so a later attempt can retry.
                                try {
                                    // Puts the exact legacy string back, so a later run finds the
                                    // same fingerprint and can retry without a fresh copy.
                                    preferences.edit().putString("callsign_hash_dictionary", legacy).commit();
                                } catch (RuntimeException restoreFailure) {
                                    // Reported below.
                                }
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=legacy_remove");
                            } else {
                                BelletoUtils.reportMigrationEvent(errorSink, "CALLSIGN", "FAILED|reason=legacy_changed");
                            }
                        }
                        migrationState = 0;
                    } else {
                        migrationState = 1;
                    }
                }
                // Runs after every migration outcome: loads the trusted callsigns, the stored
                // write count and the row count, then trims the database when it holds more than
                // 1500 rows.
                try {
                    List trusted = (List) DatabaseExecutor.perform((Scheduler) callsignCache.cacheStore.db, true, false,
                            new ReadOperatorQueries(10));
                    long writeCount = (Long) DatabaseExecutor.perform((Scheduler) callsignCache.cacheStore.db, true, false,
                            new ReadOperatorQueries(13));
                    // For example a count of 1620 gives trimCount 120, and CacheTrimTask is asked
                    // to remove 120 rows; 1500 or fewer gives zero or less, and nothing is
                    // trimmed.
                    int trimCount = ((Integer) DatabaseExecutor.perform((Scheduler) callsignCache.cacheStore.db, true, false,
                            new ReadOperatorQueries(11))).intValue() - 1500;
                    if (trimCount > 0) {
                        DatabaseExecutor.perform((Scheduler) callsignCache.cacheStore.db, false, true,
                                new CacheTrimTask(trimCount, 0));
                    }
                    // The merge into memory is done under the cache's monitor, so other code
                    // synchronized on the cache sees the collection and writeCount updated
                    // together.
                    synchronized (callsignCache) {
                        for (LabelledTimestamp callsign : (List<LabelledTimestamp>) trusted) {
                            callsignCache.callsigns.add(callsign.label);
                        }
                        // max keeps writeCount from moving backwards if the in-memory counter
                        // already passed the stored value.
                        callsignCache.writeCount = Math.max(callsignCache.writeCount, writeCount);
                        // Drop the oldest entries beyond the limit.
                        AbstractCollection callsignOrder = callsignCache.callsigns;
                        while (callsignOrder.size() > 1500) {
                            // Removes the first element in the collection's iteration order until
                            // at most 1500 remain; for example 1503 entries lose their first
                            // three.
                            callsignOrder.remove((String) callsignOrder.iterator().next());
                        }
                    }
                } catch (RuntimeException | LinkageError readFailure) {
                    // A failed read is reported and leaves the in-memory cache with whatever it
                    // held before.
                    callsignCache.errorSink.accept("LOCAL_CACHE|dataset=CALLSIGN|event=READ_FAILED|error="
                            .concat(readFailure.getClass().getSimpleName()));
                }
                // After a failed migration the legacy preference is still in place, so
                // loadCallsigns is also called with the preferences available.
                if (migrationState == 0 && callsignCache.preferences != null) {
                    callsignCache.loadCallsigns();
                }
                return;
            }
            case 10:
                ((ClockAuthorityPanel) payload).refreshIfVisible();
                return;
            case 11:
                ((SessionAdapter) payload).resetLogState();
                return;
            case 12: {
                TimePickerListener timePickerListener = (TimePickerListener) payload;
                // The job scheduler is triggered only when checkState reports 2 for the current
                // clock reading; other results do nothing.
                if (timePickerListener.checkState(Clocks.CLOCK.getAsLong()) == 2) {
                    timePickerListener.jobScheduler.trigger();
                }
                return;
            }
            case 13: {
                PendingAction pendingAction = (PendingAction) payload;
                Runnable continuation = pendingAction.continuation;
                // The continuation runs at most once per setting: it is cleared only after run
                // returns normally, so a continuation that throws stays set.
                if (continuation != null) {
                    continuation.run();
                    pendingAction.continuation = null;
                }
                return;
            }
            case 14: {
                MainScreenLayout layout = (MainScreenLayout) payload;
                ReceiveHostAdapter hostAdapter = layout.hostAdapter;
                // The reflow is skipped when there is no host adapter or the layout has left the
                // window.
                if (hostAdapter != null && layout.isAttachedToWindow()) {
                    try {
                        hostAdapter.reflowActivity();
                    } catch (RuntimeException | LinkageError failure) {
                        // A reflow failure becomes an on-screen warning instead of propagating out
                        // of run.
                        String message = "Main-screen configuration reflow failed safely: "
                                + failure.getClass().getSimpleName() + ": " + failure.getMessage();
                        ((ActivityBinding) hostAdapter.activity.components.binding).showWarning(message);
                    }
                }
                return;
            }
            case 15: {
                StatusTicker ticker = (StatusTicker) payload;
                long nowMs = Clocks.elapsedMillis();
                MainActivity activity = ((ActivityRef) ticker.owner).activity;
                // Throttling stretches the spot refresh interval from 1 s to 5 s.
                long intervalMs = ((CacheStore) activity.components.cacheStore).isThrottled() ? 5000L : 1000L;
                RateGate gate = activity.refreshGates.spotRefresh;
                // For example with lastMs 10000, nowMs 10800 and a 1000 ms interval, the spots are
                // not refreshed; at 11000 they are, and lastMs moves to 11000.
                if (nowMs - gate.lastMs >= intervalMs) {
                    gate.lastMs = nowMs;
                    // The spots panel is redrawn through the runtime hub, as after a spot reload.
                    ((RuntimeServiceHub) activity.controllers.runtimeHub).refreshSpots();
                }
                // The status update and state persistence run on every tick, whether or not the
                // spots were refreshed.
                ticker.updateStatus();
                ((CacheStore) activity.components.cacheStore).persistState();
                return;
            }
            case 16:
                recordRxAudio();
                return;
            case 17:
                ((AudioRecord) payload).release();
                return;
            case 18: {
                QrzLogbookPanel touchListView = (QrzLogbookPanel) payload;
                long nowMs = Clocks.elapsedMillis();
                TimeoutState holdWindow = (TimeoutState) touchListView.model;
                // While the hold window is valid, this task re-posts the panel's stored runnable
                // to run again later, instead of applying queued items now.
                if (holdWindow.isValidAt(nowMs)) {
                    ((TouchListView) touchListView.callsignCache).postDelayed((DispatchRunnable4) touchListView.panel,
                            Math.max(1L, holdWindow.forced ? 350L : Math.max(0L, holdWindow.deadline - nowMs)));
                } else {
                    if (!holdWindow.isValidAt(nowMs)) {
                        // The window is reset to its empty state, with lastSeen Long.MIN_VALUE and
                        // deadline 0.
                        holdWindow.lastSeen = Long.MIN_VALUE;
                        holdWindow.forced = false;
                        holdWindow.deadline = 0L;
                    }
                    MultiViewAdapter meshView = (MultiViewAdapter) touchListView.qrzService;
                    // Queued items are taken out of extra and cleared before they are applied, so
                    // the same list is not applied twice.
                    ArrayList noteQueue = (ArrayList) meshView.extra;
                    if (noteQueue != null) {
                        meshView.extra = null;
                        meshView.replaceItems(noteQueue);
                    }
                }
                return;
            }
            case 19:
                ((AtomicLong) payload).incrementAndGet();
                return;
            case 20: {
                // Scrolls any scrollable parent so the whole status text is on screen; true asks
                // for an immediate scroll, and a detached view is left alone.
                View statusText = (TextView) payload;
                if (statusText.isAttachedToWindow()) {
                    statusText.requestRectangleOnScreen(new Rect(0, 0, statusText.getWidth(), statusText.getHeight()), true);
                }
                return;
            }
            case 21:
                ((DiagnosticLog) payload).writePending();
                return;
            case 22:
                Toast.makeText(((DatabaseTransfer) payload).activity, R.string.diagnostics_snapshot_failed, Toast.LENGTH_LONG).show();
                return;
            case 23:
                ((QueueDrainer) payload).drain();
                return;
            case 24: {
                ReceiveLoop composeChatActivity = (ReceiveLoop) payload;
                // Captures in a loop while running; the finally block makes sure a worker is
                // restarted if running is still true when the loop ends.
                try {
                    while (composeChatActivity.running) {
                        try {
                            composeChatActivity.runCapture();
                        } catch (InterruptedException cancelledException) {
                            if (!composeChatActivity.running) {
                                break;
                            }
                        } catch (CaptureSuspendedException suspended) {
                            // Capture is refused while transmission owns the audio path; the loop
                            // logs it and tries again on the next pass.
                            composeChatActivity.logRadio("RX capture admission canceled: TX owns the audio path");
                        } catch (Exception failure) {
                            composeChatActivity.logSkip("receive loop failed: " + failure.getClass().getSimpleName());
                            composeChatActivity.postStatus("RX: error");
                            String message = "continuous-rx failed: " + ReceiveLoop.describe(failure);
                            try {
                                ((ActivityBinding) composeChatActivity.controller.activity.components.binding).showError(message);
                            } catch (RuntimeException | LinkageError reportFailure) {
                                // Reporting is best effort.
                            }
                            try {
                                // The one-second pause after a failure keeps a persistent error
                                // from spinning the loop and repeating the error every pass.
                                Thread.sleep(1000L);
                            } catch (InterruptedException interrupted) {
                                if (!composeChatActivity.running) {
                                    break;
                                }
                            }
                        } catch (LinkageError failure) {
                            // A linkage error is treated as permanent: running is cleared, capture
                            // is shut down, the failure is recorded and the loop exits.
                            composeChatActivity.logSkip("receive loop unavailable: " + failure.getClass().getSimpleName());
                            composeChatActivity.running = false;
                            try {
                                composeChatActivity.capture.shutdown();
                            } catch (RuntimeException | LinkageError cleanupFailure) {
                                composeChatActivity.logRadio("continuous-rx cleanup failed: "
                                        + ReceiveLoop.describe(cleanupFailure));
                            }
                            composeChatActivity.fail("continuous-rx unavailable", failure);
                            break;
                        }
                    }
                } finally {
                    synchronized (composeChatActivity) {
                        // Only the thread still registered as worker clears the field, so a worker
                        // that was already replaced cannot clear its successor.
                        if (Thread.currentThread() == composeChatActivity.worker) {
                            composeChatActivity.worker = null;
                            // Running is still true here only when an error not caught above ended
                            // the loop, or when running was set again after the loop exited; a new
                            // worker then continues capture.
                            if (composeChatActivity.running) {
                                composeChatActivity.startWorker();
                            }
                        }
                    }
                }
                return;
            }
            case 25:
                ((ActivityBinding) ((MainActivity) payload).components.binding)
                        .showStatus("Stopped. CQ and QSO automation are off; TX requires a new operator action.");
                return;
            case 26: {
                CachedLocationStore cachedLocationStore = (CachedLocationStore) payload;
                // A null payload is allowed and ignored.
                if (cachedLocationStore != null) {
                    cachedLocationStore.setTarget(null);
                }
                return;
            }
            case 27: {
                DecodeClassifier qsoDialogController = (DecodeClassifier) payload;
                try {
                    qsoDialogController.refresh();
                    return;
                } catch (RuntimeException | LinkageError failure) {
                    AtomicReference callSet = (AtomicReference) qsoDialogController.callSet;
                    // Keep only the first recorded failure.
                    while (!callSet.compareAndSet(null, failure) && callSet.get() == null) {
                    }
                    qsoDialogController.reportError();
                }
                return;
            }
            case 28: {
                OperatorPanel operatorPanel = (OperatorPanel) payload;
                ClockOwnerRef owner = (ClockOwnerRef) operatorPanel.controller;
                GnssState gnss = (GnssState) operatorPanel.gpsState;
                boolean active;
                // Still waiting for a lock is read under the state lock. A timeout that fires after
                // the lock was obtained or abandoned does nothing.
                synchronized (gnss) {
                    // The timeout applies only while tracking is on and no lock has been obtained.
                    active = gnss.tracking && !gnss.locked;
                }
                if (!active) {
                    return;
                }
                // The status text is set before either outcome below, so both paths show the
                // timeout.
                operatorPanel.statusText = "GNSS lock timed out.";
                boolean refreshing;
                synchronized (gnss) {
                    refreshing = gnss.active;
                }
                // During a refresh of an existing GPS clock, the timeout ends the refresh and
                // keeps using that clock instead of falling back to manual entry.
                if (refreshing && owner.hasGpsClock()) {
                    owner.report("GPS clock refresh timed out; continuing with the extrapolated GPS clock.");
                    operatorPanel.stopGpsUpdates();
                    gnss.finish(true);
                    owner.refresh();
                    return;
                }
                owner.report("GPS lock timed out. Manual UTC time and grid entry are now available.");
                // Without a GPS clock to fall back on, tracking stops and the message above tells
                // the operator that manual time and grid entry are available.
                operatorPanel.stopTracking();
                return;
            }
            default:
                ((java.util.function.Consumer) payload).accept(null);
                return;
        }
    }

    /**
     * Captures 48 kHz 16-bit PCM until running is cleared or an error occurs, stamping each buffer
     * with start and end times and passing it to the sample sink and the chunk list; cleanup
     * always clears running and wakes threads waiting on the lock.
     */
    private final void recordRxAudio() {
        AudioRecorder n = (AudioRecorder) this.payload;
        AudioRecord activeRecord = null;
        try {
            // Android's CHANNEL_IN_MONO mask is 16 and CHANNEL_IN_STEREO is 12; channel mode 2
            // records in stereo and every other mode in mono.
            int channels = 16;
            if (n.channelMode == 2) {
                channels = 12;
            }
            // Encoding 2 is ENCODING_PCM_16BIT; a zero or negative result means the format is
            // unsupported or the size could not be queried.
            int minimum = AudioRecord.getMinBufferSize(48000, channels, 2);
            if (minimum <= 0) {
                throw new IOException("AudioRecord.getMinBufferSize failed: " + minimum);
            }
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(48000)
                    .setChannelMask(channels)
                    .setEncoding(2)
                    .build();
            activeRecord = AudioRecorder.createAudioRecord(format, minimum);
            // The record is published before it is configured, so other code can see the active
            // record while capture is being set up.
            n.activeRecord = activeRecord;
            Clock.configure(activeRecord, n.preferredDevice, n.channelMode);
            AudioDeviceInfo device = n.preferredDevice;
            if (device != null) {
                // setPreferredDevice returns false when the device is rejected, and capture then
                // fails instead of recording from another input.
                if (!activeRecord.setPreferredDevice(device)) {
                    throw new IOException("Android rejected the preferred RX audio device.");
                }
            }
            if (n.running) {
                // The buffer is half the minimum size in shorts, but never below 1024; for example
                // a minimum of 3840 gives 1920, and 1600 gives 1024.
                int bufferSize = Math.max(1024, minimum / 2);
                short[] buffer = new short[bufferSize];
                activeRecord.startRecording();
                while (n.running) {
                    // An interrupted thread stops the loop, and the finally block then releases
                    // the record.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    int frames = activeRecord.read(buffer, 0, bufferSize);
                    // A negative read count is an AudioRecord error code, which is turned into an
                    // IOException carrying that value.
                    if (frames < 0) {
                        SpotClient.raiseIo(RadioUtil.concatWithInt(frames, "RX audio read failed: "));
                    }
                    // No frames arrived in this read.
                    if (frames == 0) {
                        continue;
                    }
                    AudioDeviceInfo recordingDevice = activeRecord.getRoutedDevice();
                    if (recordingDevice != null) {
                        n.deviceLabel = AlignmentWindow.describeDevice(recordingDevice);
                    }
                    AudioDeviceInfo preferred = n.preferredDevice;
                    // In channel mode 2 the routing is checked on every read, so a capture that
                    // moves away from the selected USB input fails at once.
                    if (n.channelMode == 2) {
                        if (recordingDevice == null || preferred == null
                                || recordingDevice.getId() != preferred.getId()) {
                            throw new IOException("MAIN audio is not routed from the selected USB input.");
                        }
                    }
                    // compactFrames returns the number of samples to keep; only that prefix of the
                    // buffer is timed and copied below.
                    int samples = RadioUtil.compactFrames(buffer, n.channelMode, frames);
                    long sampleCount = samples;
                    long bufferEndFrame = n.totalFrames + sampleCount;
                    n.totalFrames = bufferEndFrame;
                    AudioTimestamp audioTimestamp = new AudioTimestamp();
                    // Timebase 1 is TIMEBASE_BOOTTIME and status 0 is SUCCESS; on any other status
                    // the end time falls back to the monotonic clock at the moment the read
                    // returned.
                    int timestampStatus = activeRecord.getTimestamp(audioTimestamp, 1);
                    long bufferStartNs;
                    long bufferEndNs;
                    if (timestampStatus == 0) {
                        n.timestampHits += 1L;
                        // The end time is extrapolated from the timestamp's frame position,
                        // through the anchor frame, to the last frame of this buffer.
                        long anchorFrame = n.clock.anchorFrame(audioTimestamp.framePosition, bufferEndFrame);
                        bufferEndNs = audioTimestamp.nanoTime + AudioRecorder.framesToNanos(bufferEndFrame - anchorFrame);
                        bufferStartNs = bufferEndNs - AudioRecorder.framesToNanos(sampleCount);
                        n.trackDrift(audioTimestamp.framePosition, audioTimestamp.nanoTime);
                    } else {
                        n.timestampMisses += 1L;
                        bufferEndNs = MonotonicClock.nowNanos();
                        bufferStartNs = bufferEndNs - AudioRecorder.framesToNanos(sampleCount);
                    }
                    long previousEnd = n.lastBufferEndNs;
                    // Long.MIN_VALUE marks that no earlier buffer exists, so the first buffer is
                    // never compared or snapped.
                    if (previousEnd != Long.MIN_VALUE) {
                        long difference = bufferStartNs - previousEnd;
                        n.maxJitterMs = Math.max(n.maxJitterMs, Math.abs(difference / 1E06));
                        // Converts the gap to frames at 48 kHz: a 3 ms gap of 3,000,000 ns gives
                        // 144 frames, and a 10 ms gap gives 480.
                        long mispositionedFrames = Math.round(difference * 48000L / 1E09);
                        // Small gaps are snapped to the previous buffer end.
                        if (mispositionedFrames <= 240L) {
                            bufferStartNs = n.lastBufferEndNs;
                            bufferEndNs = bufferStartNs + AudioRecorder.framesToNanos(sampleCount);
                        } else {
                            n.resyncCount += 1L;
                            n.resyncFrames += Math.abs(mispositionedFrames);
                        }
                    }
                    n.lastBufferEndNs = bufferEndNs;
                    // The copy hands the sink and the chunk list their own array, since buffer is
                    // reused on the next read.
                    short[] audioOut = Arrays.copyOf(buffer, samples);
                    n.sampleSink.feedAudio(audioOut, samples);
                    n.appendChunk(new SampleBlock(samples, bufferStartNs, bufferEndNs, audioOut));
                }
            }
        } catch (Exception | LinkageError e) {
            // Errors after running was cleared are taken as part of a requested stop and are not
            // recorded as failures.
            if (n.running) {
                n.failure = AudioRecorder.wrapError("RX capture failed", e);
            }
        } finally {
            n.running = false;
            if (activeRecord != null) {
                try {
                    // stop may throw if recording never started; the failure is ignored so that
                    // release is still attempted.
                    activeRecord.stop();
                } catch (RuntimeException | LinkageError ignored) {
                    // Release still follows.
                }
                RuntimeException runtimeException = AudioRecorder.runReleaseSafely(new DispatchRunnable4(17, activeRecord));
                // A release failure is recorded only when no capture failure was recorded first,
                // so the first error is kept.
                if (runtimeException != null && n.failure == null) {
                    n.failure = runtimeException;
                }
            }
            n.activeRecord = null;
            // notifyAll wakes any thread waiting on the lock for capture to finish, after running
            // and activeRecord have been cleared.
            synchronized (n.lock) {
                n.lock.notifyAll();
            }
        }
    }
}
