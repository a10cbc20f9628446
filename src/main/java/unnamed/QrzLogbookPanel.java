/*
 * Several unrelated roles share one set of untyped fields, and the constructor that built an
 * instance decides its role. The lookup form wires the QRZ callbook cache, the logbook repository,
 * the sync manager, the history importer and the settings panels, and it answers lookupStatus,
 * requestLookup, observeLogbook and buildLayout. The holder form shows the logbook map and the
 * grid and info dialogs, and keeps them in panel, pendingLookups and presenter until
 * onDialogDismissed clears them. The list form drives a touch list view and its traffic filter,
 * and the value form only stores boxed values. Each method casts the fields to one form's types,
 * so calling it on an instance of another form generally fails with a ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.QrzCacheDatabase;
import app.belleto.app.R;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QrzLogbookPanel {

    /**
     * Each constructor fills these untyped fields with different objects, so every cast in a
     * method must match the form that built the instance.
     */
    public final Object deps;
    public final Object callsignCache;
    public final Object qrzService;
    public final Object model;
    public final Object controller;
    public Object pendingLookups;
    public Object presenter;
    public Object panel;

    /**
     * Lookup form. The pending-lookup index is created first, then the theme, preferences and
     * queue manager are required, while activity, callback, history and deps go unchecked. The
     * callbook is the QRZ cache, or a NoopSink when opening the cache fails. The repository, sync
     * manager, importer, panel and logbook view are then built from it in dependency order:
     * qrzService before controller, and model before presenter and panel.
     */
    public QrzLogbookPanel(Activity activity, ThemeColors theme, SharedPreferences preferences, QsoQueueManager callsignCache, SwitchedCallback callback, RadioOperatingController history, RuntimeServiceHub deps) {
        // Pending lookups are keyed by upper-cased call, and requestLookup relies on this being a
        // PendingLookupIndex.
        this.pendingLookups = new PendingLookupIndex();
        if (theme == null || preferences == null || callsignCache == null) {
            Checks.fail("Complete QRZ feature dependencies are required.");
            // This is reached only if Checks.fail returns; throwing null raises a
            // NullPointerException, so construction never goes on with a missing dependency.
            throw null;
        }
        this.deps = deps;
        this.callsignCache = callsignCache;

        MessageSession callbook;
        // Both SettingsStore objects read the same preferences but use kinds 10 and 11: kind 10
        // backs the callbook repository and kind 11 backs the logbook sync manager below.
        SettingsStore qrzSettings = new SettingsStore(preferences, 10);
        ActionConsumer3 listener = new ActionConsumer3(12, deps);
        try {
            QrzCacheDatabase database = QrzCacheDatabase.getInstance(activity);
            QrzCache cacheWarmer = new QrzCache(database, listener, callback);
            callbook = cacheWarmer;
            // Warming is handed to the cache's scheduler under the name qrz-cache-warm, together
            // with the callbook and preferences, rather than run inline.
            cacheWarmer.scheduler.submitTask("qrz-cache-warm", new CarrierTask(0, callbook, preferences), new ActionDispatcher(21, callbook));
        } catch (RuntimeException | LinkageError runtimeError) {
            // Only RuntimeException and LinkageError are caught, and LinkageError also covers a
            // class that is missing or incompatible at load time. Only the exception's simple
            // class name is logged.
            QrzCache.log(listener, "QRZ|event=CACHE_UNAVAILABLE|error=".concat(runtimeError.getClass().getSimpleName()));
            callbook = new NoopSink();
        }

        SpotSupport eventLog = new SpotSupport(9);
        this.qrzService = new LogbookRepository(qrzSettings, callbook, eventLog);
        SettingsStore qrzLogbookSettings = new SettingsStore(preferences, 11);
        OperatorDataDatabase syncableStore = OperatorDataDatabase.getInstance(activity);
        LocalBookHolder localStore = new LocalBookHolder(syncableStore);
        RuntimeServiceHub handleQueue = new RuntimeServiceHub(8);
        DrainWorkScheduler handleDeleteJob = new DrainWorkScheduler(activity, 2);
        DensityHolder numberFormatter = new DensityHolder(deps);
        // model is the sync manager; observeLogbook reads its local book holder (lotwSpots), and
        // the importer and panel below are given it.
        this.model = new QsoSyncManager(qrzLogbookSettings, localStore, handleQueue, handleDeleteJob, numberFormatter);

        OperatorDataDatabase operatorDatabase = OperatorDataDatabase.getInstance(activity);
        RuntimeServiceHub handleScheduledSubmitFromManualQueue = new RuntimeServiceHub(operatorDatabase, history);
        RuntimeServiceHub settingsQrzCleanup = new RuntimeServiceHub(6, this, deps, false);
        HistoryImporter qrzHistoryPresenter = new HistoryImporter((QsoSyncManager) this.model, handleScheduledSubmitFromManualQueue, settingsQrzCleanup);
        this.presenter = qrzHistoryPresenter;
        DensityHolder densityHolder = new DensityHolder(deps);
        // The two history tasks differ only in kind (0 and 1) and share the importer; the panel
        // receives both of them.
        QrzHistoryTask qrzHistoryTask = new QrzHistoryTask(qrzHistoryPresenter, 0);
        QrzHistoryTask qrzHistoryTask2 = new QrzHistoryTask(qrzHistoryPresenter, 1);
        QrzPanel newPanel = new QrzPanel(activity, theme, (QsoSyncManager) this.model, densityHolder, qrzHistoryTask, qrzHistoryTask2);
        this.panel = newPanel;
        DensityHolder settingsQrzRegistration = new DensityHolder(deps);
        // buildLayout reaches the callbook form through controller, and the logbook panel both
        // through controller and through panel.
        this.controller = new LogbookView(activity, theme, (LogbookRepository) this.qrzService, newPanel, settingsQrzRegistration);
    }

    // 64-bit FNV-1a hash
    public static long hashString(String string) {
        long result = -3750763034362895579L;
        // Each UTF-16 char is XORed in whole (0 to 65535) rather than byte by byte, so the result
        // differs from byte-wise FNV-1a over UTF-8; a null string throws NullPointerException at
        // length().
        for (int i = 0; i < string.length(); i++) {
            result ^= string.charAt(i);
            // The multiply overflows and wraps modulo 2^64, which the hash depends on, so results
            // can be negative.
            result *= 1099511628211L;
        }
        return result;
    }

    /**
     * Holder form only, because deps must be the Activity. The value is scaled by display density
     * and rounded: 12 dp at density 2.75 gives 33, and 6 dp gives 16.5, which rounds to 17.
     */
    public int dpToPx(float flt) {
        Activity currentActivity = (Activity) this.deps;
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        return Math.round(flt * displayMetrics.density);
    }

    /**
     * Lookup form. Adds a SyncTask for the qrz_logbook_books table to the local logbook database's
     * tracker, runs the live status task once, and returns a ResourceReleaser built over the
     * status task's flag and the listener registration.
     */
    public ResourceReleaser observeLogbook(Runnable runnable) {
        // There are two separate flags, both starting true: this one is shared by the status task
        // and the releaser, and the second by the SyncTask and its registration.
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        QrzLiveStatusTask qrzLiveStatusTask = new QrzLiveStatusTask(this, atomicBoolean, runnable, 0);
        LocalBookHolder qrzLogbookSync = (LocalBookHolder) ((QsoSyncManager) this.model).lotwSpots;
        AtomicBoolean atomicBoolean2 = new AtomicBoolean(true);
        SyncTask syncTask = new SyncTask(new String[]{"qrz_logbook_books"}, atomicBoolean2, qrzLiveStatusTask);
        qrzLogbookSync.database.getTracker().addObserver(syncTask);
        ListenerRegistration listenerRegistration = new ListenerRegistration(qrzLogbookSync, atomicBoolean2, syncTask, 2);
        // The status task runs only after the observer is added, so a table change that lands
        // between the two steps is still seen.
        qrzLiveStatusTask.run();
        ResourceReleaser resourceReleaser = new ResourceReleaser(4, atomicBoolean, listenerRegistration);
        return resourceReleaser;
    }

    /**
     * Lookup form. A call that is empty after upper-casing does nothing. The record known so far
     * comes from lookupStatus, and unless the credential status is 1 the listener fails at once.
     * Otherwise the listener joins the waiting list for its call: the first waiter submits the
     * background lookup and later ones share it, with at most 16 waiters per call and 64 calls
     * pending. LookupResultHandler mode 0 is sent when the queue is full, 1 when the listener is
     * accepted, and 2 when the task did not start.
     */
    public void requestLookup(String call, LookupListener listener) {
        String upperCall = BelletoUtils.normalizeUpper(call);
        if (!upperCall.isEmpty()) {
            QrzRecord record = (QrzRecord) lookupStatus(upperCall).view;
            // Status 3 gives the offline message; any other value except 1 gives the validate
            // message.
            int status = ((LogbookRepository) this.qrzService).getCredentialStatus(((ActivityBinding) ((ActivationSession2) ((RuntimeServiceHub) this.deps).target).settings).isOnline());
            if (status != 1) {
                String message;
                if (status == 3) {
                    message = "QRZ lookup is offline.";
                } else {
                    message = "Validate QRZ credentials first.";
                }
                listener.onFailed(record, message);
                return;
            }
            PendingLookupIndex localCacheStore = (PendingLookupIndex) this.pendingLookups;
            // 1: first waiter for this call, 2: joined a running lookup, 3: queue full
            int queueState;
            // Each break enqueue keeps the state just set. Leaving the synchronized block without
            // a break, because a call already has 16 waiters or 64 calls are pending, falls to
            // state 3. So the 17th listener for one call is rejected, and so is the first listener
            // for a 65th call.
            enqueue: {
                // Locking the index itself makes the check and the add one step, so two requests
                // for the same call cannot both find no list and both submit a lookup.
                synchronized (localCacheStore) {
                    ArrayList waiting = (ArrayList) localCacheStore.delegate.get(upperCall);
                    if (waiting != null) {
                        if (waiting.size() < 16) {
                            waiting.add(listener);
                            queueState = 2;
                            break enqueue;
                        }
                    } else if (localCacheStore.delegate.size() < 64) {
                        ArrayList created = new ArrayList<>();
                        created.add(listener);
                        localCacheStore.delegate.put(upperCall, created);
                        queueState = 1;
                        break enqueue;
                    }
                }
                queueState = 3;
            }

            boolean submitted = false;
            if (queueState == 3) {
                ArrayList rejected = new ArrayList<>(1);
                Object rejectedListener = listener;
                Objects.requireNonNull(rejectedListener);
                rejected.add(rejectedListener);
                // A rejected listener is never stored in the index, so removePending can never
                // reach it.
                PendingLookupIndex.forEachSafely(Collections.unmodifiableList(rejected), new LookupResultHandler(record, 0));
                return;
            }
            ArrayList accepted = new ArrayList<>(1);
            Object acceptedListener = listener;
            Objects.requireNonNull(acceptedListener);
            accepted.add(acceptedListener);
            // Every accepted listener, whether first or joined, is notified at once with the
            // record from lookupStatus.
            PendingLookupIndex.forEachSafely(Collections.unmodifiableList(accepted), new LookupResultHandler(record, 1));
            // Only the first waiter (state 1) submits; a joined listener relies on the task that
            // the first waiter already submitted for the same call.
            if (queueState != 2) {
                // submit can return false or throw RuntimeException or LinkageError, and both
                // outcomes leave submitted false.
                try {
                    RuntimeServiceHub hub = (RuntimeServiceHub) this.deps;
                    OperatorTaskRunnable lookupTask = new OperatorTaskRunnable(this, upperCall, record, 9);
                    submitted = ((ScopedTasks) hub.collaborator).submit(lookupTask, "qrz-station-lookup");
                } catch (RuntimeException | LinkageError ignored) {
                }
                if (!submitted) {
                    // If the task did not start, removePending takes every listener stored for the
                    // call, including any that joined after the lock was released, and each gets
                    // mode 2, so none stays queued with no task to answer it.
                    PendingLookupIndex.forEachSafely(((PendingLookupIndex) this.pendingLookups).removePending(upperCall), new LookupResultHandler(record, 2));
                }
            }
        }
    }

    /**
     * Holder form. This acts only when the dismissed dialog is the current map dialog. It clears
     * panel and pendingLookups and dismisses any grid or info dialog still in presenter. The
     * finally block releases the map view even if that dismiss throws.
     */
    public void onDialogDismissed(AlertDialog dialog) {
        // The comparison is by reference, so the dismiss of an older map dialog, after showMap has
        // opened a newer one, leaves the newer dialog and its map untouched.
        if ((AlertDialog) this.panel == dialog) {
            this.panel = null;
            MapView mapView = (MapView) this.pendingLookups;
            this.pendingLookups = null;
            try {
                Dialog previous = (AlertDialog) this.presenter;
                this.presenter = null;
                if (previous != null) {
                    previous.dismiss();
                }
            } finally {
                if (mapView != null) {
                    mapView.release();
                }
            }
        }
    }

    /**
     * List form: the delegate of deps holds the current TrafficFilter. POTA and SOTA are both
     * stored as POTA_SOTA, and a mode outside defaultFilters is stored as ALL. The method returns
     * false only when mode already equals the stored value, so with POTA_SOTA stored, a SOTA
     * request returns true while the stored filter stays POTA_SOTA.
     */
    public boolean setFilterMode(TrafficFilter mode) {
        LocalCacheStore filterState = (LocalCacheStore) this.deps;
        if ((TrafficFilter) filterState.delegate == mode) {
            return false;
        }
        if (mode != TrafficFilter.POTA && mode != TrafficFilter.SOTA) {
            filterState.delegate = !LocalCacheStore.defaultFilters().contains(mode) ? TrafficFilter.ALL : mode;
        } else {
            filterState.delegate = TrafficFilter.POTA_SOTA;
        }
        return true;
    }

    /**
     * Holder form. The title is idx, and the message is the plural grid-detail string for flights,
     * with detail and with msg formatted by DateUtils.isoFormatter. The dialog in presenter is
     * dismissed first, so at most one grid or info dialog is open; the new dialog is stored there
     * and gets the mode-1 dismiss listener before it is shown.
     */
    public void showGridDetailDialog(int flights, long msg, String idx, String detail) {
        Activity activity = (Activity) this.deps;
        // flights is used twice: it chooses the plural form and it is the first format argument.
        String message = activity.getResources().getQuantityString(R.plurals.logbook_map_grid_detail, flights, Integer.valueOf(flights), detail, DateUtils.format(DateUtils.isoFormatter, msg));
        AlertDialog dialog = (new AlertDialog.Builder(activity)).setTitle(idx).setMessage(message).setPositiveButton(R.string.action_done, null).create();
        AlertDialog previous = (AlertDialog) this.presenter;
        this.presenter = null;
        if (previous != null) {
            previous.dismiss();
        }

        this.presenter = dialog;
        dialog.setOnDismissListener(new AlertDismissListener(this, dialog, 1));
        dialog.show();
    }

    /**
     * The logbook map's info card for a tapped grid or area: the QSO count, then the stats and the
     * summary lines that are not empty. It replaces any grid dialog still shown, as
     * showGridDetailDialog does.
     */
    public void showInfo(int qsoCount, String stats, String title, String summary) {
        Activity activity = (Activity) this.deps;
        // For example, 1 gives "1 QSO", while 0 and 3 give "0 QSOs" and "3 QSOs".
        StringBuilder message = new StringBuilder().append(qsoCount).append(qsoCount == 1 ? " QSO" : " QSOs");
        if (stats != null && !stats.isEmpty()) {
            message.append('\n').append(stats);
        }
        if (summary != null && !summary.isEmpty()) {
            message.append('\n').append(summary);
        }
        AlertDialog dialog = (new AlertDialog.Builder(activity)).setTitle(title).setMessage(message.toString()).setPositiveButton(R.string.action_done, null).create();
        AlertDialog previous = (AlertDialog) this.presenter;
        this.presenter = null;
        if (previous != null) {
            previous.dismiss();
        }

        this.presenter = dialog;
        dialog.setOnDismissListener(new AlertDismissListener(this, dialog, 1));
        dialog.show();
    }

    /**
     * Lookup form. A record is looked for first among the queue manager's entries and then in the
     * callbook. The result is returned in a FrameSlot with a state and a flag for whether a
     * refresh is needed.
     */
    public FrameSlot lookupStatus(String call) {
        String callKey = BelletoUtils.normalizeUpper(call);
        QsoQueueManager queueManager = (QsoQueueManager) this.callsignCache;
        QrzRecord record = null;
        // entriesByKey is walked while holding the queue manager's lock, so code that changes that
        // map must take the same lock, or this loop can hit a ConcurrentModificationException.
        synchronized (queueManager) {
            String normalizedCall = QsoQueueManager.normalizeCall(callKey);
            Iterator iterator = queueManager.entriesByKey.values().iterator();
            while (iterator.hasNext()) {
                RadioQso entry = (RadioQso) iterator.next();
                // A matching entry with no locator does not end the scan, so a later entry for the
                // same call can still supply one; the first non-null locator wins.
                if (entry.callsign.equals(normalizedCall)) {
                    record = entry.locator;
                    if (record != null) {
                        break;
                    }
                }
            }
        }

        if (record == null) {
            // The callbook is asked only on a miss in memory, and a record it returns is passed to
            // the queue manager with applyCallData for this call.
            record = ((MessageSession) ((LogbookRepository) this.qrzService).settings).createSession(callKey);
            if (record != null) {
                ((QsoQueueManager) this.callsignCache).applyCallData(record, callKey);
            }
        }

        int status = ((LogbookRepository) this.qrzService).getCredentialStatus(((ActivityBinding) ((ActivationSession2) ((RuntimeServiceHub) this.deps).target).settings).isOnline());
        int state = 1;
        boolean refreshNeeded;
        // A refresh is requested only with usable credentials (status 1), and then only when there
        // is no record or the record is outside its freshness window.
        if (status == 1) {
            if (record != null) {
                long now = ((RuntimeServiceHub) this.deps).currentTimeMillis();
                // fetched must be positive and not later than now. The window end adds 2592000000
                // ms to fetched, but it becomes Long.MAX_VALUE once fetched is above
                // Long.MAX_VALUE minus that span, so the sum cannot overflow to a negative bound.
                // A record fetched 29 days ago is fresh, while one fetched 31 days ago, or one
                // dated after a clock set back, needs a refresh.
                long fetched = record.fetched;
                // cached records stay fresh for 30 days
                if (fetched > 0L && now >= fetched
                        && now <= (fetched > 0L ? fetched > 9223372034262775807L ? Long.MAX_VALUE : 2592000000L + fetched : 0L)) {
                    refreshNeeded = false;
                } else {
                    refreshNeeded = true;
                }
            } else {
                refreshNeeded = true;
            }
        } else {
            refreshNeeded = false;
        }

        // The states are 4 when a refresh is needed, 3 for a record that needs none, 2 when
        // offline (status 3) with no record, and 1 otherwise. So offline with a cached record
        // gives 3, and nothing cached with credentials neither valid nor offline gives 1.
        if (refreshNeeded) {
            state = 4;
        } else if (record != null) {
            state = 3;
        } else if (status == 3) {
            state = 2;
        }
        return new FrameSlot(record, state, refreshNeeded);
    }

    /**
     * Lookup form. The view's previous state is disposed and summary is replaced before anything
     * is built. With addButton, the QRZ logbook panel is built: its controls are added flat, then
     * regrouped into delivery, setup and history tabs that replace the layout's contents, and the
     * history status is filled from the importer at the end. Without it, the callbook username and
     * password form is built.
     */
    public LinearLayout buildLayout(boolean addButton) {
        LogbookView controller = (LogbookView) this.controller;
        controller.dispose();
        controller.summary = new Object();
        LinearLayout layout;
        if (addButton) {
            layout = ((AppSupport) controller.controller).buildLayout();
            QrzPanel qrzPanel = (QrzPanel) controller.presenter;
            DensityHolder workspace = (DensityHolder) qrzPanel.metrics;
            AppSupport app = (AppSupport) qrzPanel.styler;
            ThemeColors készen = (ThemeColors) qrzPanel.theme;
            Activity activity = (Activity) qrzPanel.context;
            // A finishing or destroyed activity gets an empty layout and no new panel views, so
            // the panel's view fields keep their earlier values.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                View statusView = qrzPanel.makeTextView(14, készen.secondaryText, "");
                qrzPanel.statusView = statusView;
                statusView.setTag("logging-service-summary");
                ((TextView) qrzPanel.statusView).setTypeface(Typeface.DEFAULT_BOLD);
                layout.addView((TextView) qrzPanel.statusView);
                View keyField = new EditText(activity);
                qrzPanel.hintField = keyField;
                keyField.setId(R.id.qrz_logbook_api_key);
                ((EditText) qrzPanel.hintField).setSingleLine(true);
                ((EditText) qrzPanel.hintField).setHint(R.string.qrz_logbook_key_hint);
                ((EditText) qrzPanel.hintField).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ((EditText) qrzPanel.hintField).setTransformationMethod(PasswordTransformationMethod.getInstance());
                TextView apiKeyView = (EditText) qrzPanel.hintField;
                QsoSyncManager syncManager = (QsoSyncManager) qrzPanel.controller;
                String apiKey;
                try {
                    // A failure to read the stored key is logged by exception class name only, and
                    // the field starts blank so the panel still builds.
                    apiKey = ((SettingsStore) syncManager.lock).getQrzApiKey();
                } catch (RuntimeException | LinkageError error) {
                    ((DensityHolder) syncManager.generation)
                            .logMessage("QRZ_LOGBOOK|event=LEGACY_KEY_UNAVAILABLE|error=".concat(error.getClass().getSimpleName()));
                    apiKey = "";
                }
                apiKeyView.setText(apiKey);
                ((Theme) app.secondary).styleControl((EditText) qrzPanel.hintField);
                layout.addView((EditText) qrzPanel.hintField);
                CheckBox showKey = new CheckBox(activity);
                showKey.setText(R.string.qrz_show_api_key);
                showKey.setTextColor(készen.primaryText);
                showKey.setMinHeight(workspace.density.dp(48));
                showKey.setOnCheckedChangeListener(new QrzPanelListener(qrzPanel, 8));
                layout.addView(showKey);
                View checkStatus = qrzPanel.makeTextView(14, készen.secondaryText, "");
                qrzPanel.sharedFlag = checkStatus;
                checkStatus.setId(R.id.qrz_logbook_check_status);
                layout.addView((TextView) qrzPanel.sharedFlag);
                ((EditText) qrzPanel.hintField).addTextChangedListener(new TextWatcherAdapter(3, qrzPanel));
                View checkButton = qrzPanel.makeButton(activity.getString(R.string.qrz_logbook_check), false);
                qrzPanel.secondButton = checkButton;
                checkButton.setId(R.id.qrz_logbook_check);
                ((Button) qrzPanel.secondButton).setOnClickListener(new QrzPanelListener(qrzPanel, 0));
                layout.addView((Button) qrzPanel.secondButton);
                qrzPanel.tokenFlag = qrzPanel.makeCheckBox("Upload existing eligible local QSOs");
                View historicalBox = qrzPanel.makeCheckBox("Include historical POTA/SOTA activations without a saved QRZ selection");
                qrzPanel.count = historicalBox;
                // The box starts disabled, and nothing here enables it; only the upload checkbox
                // gets a listener here (mode 9).
                historicalBox.setEnabled(false);
                ((CheckBox) qrzPanel.tokenFlag).setOnCheckedChangeListener(new QrzPanelListener(qrzPanel, 9));
                layout.addView((CheckBox) qrzPanel.tokenFlag);
                layout.addView((CheckBox) qrzPanel.count);
                View validateButton = qrzPanel.makeButton(activity.getString(R.string.qrz_logbook_validate_enable), true);
                qrzPanel.firstButton = validateButton;
                validateButton.setId(R.id.qrz_logbook_validate);
                ((Button) qrzPanel.firstButton).setOnClickListener(new QrzPanelListener(qrzPanel, 1));
                // From here, uploadButton holds the retry-now button, downloadButton the
                // upload-local button, intervalMs the stop button, deleteButton disable and
                // clearButton forget-key. sharedFlag holds the check status, tokenFlag and count
                // the two upload checkboxes, and retryLimit the history status; later code reaches
                // them through these fields.
                View retryButton = qrzPanel.makeButton(activity.getString(R.string.qrz_logbook_retry_now), false);
                qrzPanel.uploadButton = retryButton;
                retryButton.setOnClickListener(new QrzPanelListener(qrzPanel, 2));
                View uploadLocalButton = qrzPanel.makeButton(activity.getString(R.string.qrz_logbook_upload_local), false);
                qrzPanel.downloadButton = uploadLocalButton;
                uploadLocalButton.setOnClickListener(new QrzPanelListener(qrzPanel, 3));
                View importButton = qrzPanel.makeButton(activity.getString(R.string.qrz_history_import), false);
                qrzPanel.importButton = importButton;
                importButton.setId(R.id.qrz_history_import);
                ((Button) qrzPanel.importButton).setOnClickListener(new QrzPanelListener(qrzPanel, 4));
                View stopButton = qrzPanel.makeButton(activity.getString(R.string.log_history_import_stop), false);
                qrzPanel.intervalMs = stopButton;
                stopButton.setId(R.id.qrz_history_stop);
                ((Button) qrzPanel.intervalMs).setOnClickListener(new QrzPanelListener(qrzPanel, 5));
                View disableButton = qrzPanel.makeButton(activity.getString(R.string.qrz_logbook_disable), false);
                qrzPanel.deleteButton = disableButton;
                disableButton.setOnClickListener(new QrzPanelListener(qrzPanel, 6));
                View forgetButton = qrzPanel.makeButton(activity.getString(R.string.qrz_logbook_forget_key), false);
                qrzPanel.clearButton = forgetButton;
                forgetButton.setOnClickListener(new QrzPanelListener(qrzPanel, 7));
                layout.addView((Button) qrzPanel.firstButton);
                layout.addView((Button) qrzPanel.uploadButton);
                layout.addView((Button) qrzPanel.downloadButton);
                layout.addView((Button) qrzPanel.importButton);
                layout.addView((Button) qrzPanel.intervalMs);
                View historyStatus = qrzPanel.makeTextView(14, készen.secondaryText, "");
                qrzPanel.retryLimit = historyStatus;
                historyStatus.setId(R.id.qrz_history_status);
                layout.addView((TextView) qrzPanel.retryLimit);
                layout.addView((Button) qrzPanel.deleteButton);
                app.styleButton((Button) qrzPanel.clearButton);
                layout.addView((Button) qrzPanel.clearButton);
                String matchNote = activity.getString(R.string.qrz_logbook_match_note);
                TextView note = qrzPanel.makeTextView(13, készen.secondaryText, matchNote);
                note.setPadding(0, workspace.density.dp(8), 0, 0);
                layout.addView(note);
                // The sections take the same view objects that were added flat above. Delivery
                // gets the status, retry and disable controls. Setup gets the key entry, the
                // show-key box, the check status and button, both checkboxes, validate and forget.
                // History gets upload-local, the history status, import, stop and the match note.
                LinearLayout deliverySection = app.buildLayout();
                SectionTabsLayout.addViewsFullWidth(deliverySection, (TextView) qrzPanel.statusView, (Button) qrzPanel.uploadButton, (Button) qrzPanel.deleteButton);
                LinearLayout setupSection = app.buildLayout();
                SectionTabsLayout.addViewsFullWidth(setupSection, (EditText) qrzPanel.hintField, showKey, (TextView) qrzPanel.sharedFlag, (Button) qrzPanel.secondButton, (CheckBox) qrzPanel.tokenFlag, (CheckBox) qrzPanel.count,
                        (Button) qrzPanel.firstButton, (Button) qrzPanel.clearButton);
                LinearLayout historySection = app.buildLayout();
                SectionTabsLayout.addViewsFullWidth(historySection, (Button) qrzPanel.downloadButton, (TextView) qrzPanel.retryLimit, (Button) qrzPanel.importButton, (Button) qrzPanel.intervalMs, note);
                SectionTabsLayout workspaceHeader = new SectionTabsLayout(activity, készen);
                workspaceHeader.addSection(R.string.workspace_service_delivery, deliverySection);
                workspaceHeader.addSection(R.string.workspace_service_setup, setupSection);
                workspaceHeader.addSection(R.string.workspace_service_history, historySection);
                // The flat controls are cleared, so the tabbed header is left as the layout's only
                // child.
                layout.removeAllViews();
                layout.addView(workspaceHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                qrzPanel.refreshStatus();
            }
        } else {
            // Callbook form: a bold heading and explanation, then username and password fields
            // filled from stored credentials, a show-password box, the validation status and the
            // validate and forget buttons.
            layout = ((AppSupport) controller.controller).buildLayout();
            String heading = ((Activity) controller.host).getString(R.string.qrz_callbook_lookup_heading);
            TextView headingView = controller.createBodyText(controller.theme.primaryText, heading);
            headingView.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(headingView);
            String explanation = ((Activity) controller.host).getString(R.string.qrz_callbook_explanation);
            TextView explanationView = controller.createBodyText(controller.theme.secondaryText, explanation);
            explanationView.setPadding(((DensityHolder) controller.helper).density.dp(2), 0, ((DensityHolder) controller.helper).density.dp(2), ((DensityHolder) controller.helper).density.dp(10));
            layout.addView(explanationView);
            View usernameField = new EditText((Activity) controller.host);
            controller.buttonPool = usernameField;
            usernameField.setId(R.id.qrz_username);
            ((EditText) controller.buttonPool).setSingleLine(true);
            ((EditText) controller.buttonPool).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            ((EditText) controller.buttonPool).setHint(R.string.qrz_username_hint);
            TextView bindRoot20 = (EditText) controller.buttonPool;
            LogbookRepository repository = (LogbookRepository) controller.owner;
            String username;
            // The credential reads hold the repository's lock, and any Exception leaves the field
            // blank, so the form still builds.
            synchronized (repository) {
                try {
                    username = ((SettingsStore) repository.store).loadQrzXmlCredentials().username;
                } catch (Exception credentialError) {
                    username = "";
                }
            }
            bindRoot20.setText(username);
            ((Theme) ((AppSupport) controller.controller).secondary).styleControl((EditText) controller.buttonPool);
            layout.addView(((AppSupport) controller.controller).labeledRow(((Activity) controller.host).getString(R.string.qrz_username_field), (EditText) controller.buttonPool));
            View passwordField = new EditText((Activity) controller.host);
            controller.buttons = passwordField;
            passwordField.setId(R.id.qrz_password);
            ((EditText) controller.buttons).setHint(R.string.qrz_password_hint);
            TextView lookupText = (EditText) controller.buttons;
            LogbookRepository lock = (LogbookRepository) controller.owner;
            String password;
            synchronized (lock) {
                try {
                    password = ((SettingsStore) lock.store).loadQrzXmlCredentials().password;
                } catch (Exception credentialError) {
                    password = "";
                }
            }
            lookupText.setText(password);
            ((Theme) ((AppSupport) controller.controller).secondary).styleControl((EditText) controller.buttons);
            controller.setPasswordMode(true);
            layout.addView(((AppSupport) controller.controller).labeledRow(((Activity) controller.host).getString(R.string.qrz_password_field), (EditText) controller.buttons));
            CheckBox bindView = new CheckBox((Activity) controller.host);
            bindView.setId(R.id.qrz_password_visible);
            bindView.setText(R.string.qrz_show_password);
            bindView.setTextColor(controller.theme.primaryText);
            bindView.setMinHeight(((DensityHolder) controller.helper).density.dp(48));
            bindView.setOnCheckedChangeListener(new CheckChangeListener(2, controller));
            layout.addView(bindView);
            View validationStatus = controller.createBodyText(controller.theme.secondaryText, "");
            controller.buttonKeys = validationStatus;
            validationStatus.setId(R.id.qrz_validation_status);
            ((TextView) controller.buttonKeys).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) controller.buttonKeys)
                    .setPadding(((DensityHolder) controller.helper).density.dp(3), ((DensityHolder) controller.helper).density.dp(7), ((DensityHolder) controller.helper).density.dp(3), ((DensityHolder) controller.helper).density.dp(7));
            layout.addView((TextView) controller.buttonKeys);
            // This is called once the status view exists and is in the layout, before the buttons
            // are built.
            controller.refreshCredentialStatus();
            View validateButton = new Button((Activity) controller.host);
            controller.pendingRefresh = validateButton;
            validateButton.setId(R.id.qrz_validate_credentials);
            ((Button) controller.pendingRefresh).setText(R.string.qrz_validate_save);
            ((Button) controller.pendingRefresh).setAllCaps(false);
            ((Button) controller.pendingRefresh).setMinHeight(((DensityHolder) controller.helper).density.dp(52));
            ((Button) controller.pendingRefresh).setOnClickListener(new QrzDialogClickListener(controller, 0));
            ((Theme) ((AppSupport) controller.controller).secondary).styleButton((Button) controller.pendingRefresh, true);
            layout.addView((Button) controller.pendingRefresh);
            Button forgetButton = new Button((Activity) controller.host);
            forgetButton.setId(R.id.qrz_forget_credentials);
            forgetButton.setText(R.string.qrz_forget_credentials);
            forgetButton.setAllCaps(false);
            forgetButton.setMinHeight(((DensityHolder) controller.helper).density.dp(48));
            forgetButton.setOnClickListener(new QrzDialogClickListener(controller, 1));
            ((AppSupport) controller.controller).styleButton(forgetButton);
            layout.addView(forgetButton);
        }

        if (addButton) {
            QrzPanel historyPanel = (QrzPanel) this.panel;
            // The importer's status becomes the history status text, so a rebuilt panel starts
            // from the import's current status.
            String hintText = (String) ((HistoryImporter) this.presenter).status;
            TextView historyStatusView = (TextView) historyPanel.retryLimit;
            // retryLimit is null if the panel views were never made, as when the activity was
            // already finishing on the first build.
            if (historyStatusView != null) {
                historyStatusView.setText(hintText);
            }
            historyPanel.updateHistoryControls();
        }
        return layout;
    }

    /**
     * Holder form: deps is the activity, callsignCache is the theme, and qrzService is the
     * importer whose map settings feed showMap. panel, pendingLookups and presenter start null and
     * later hold the open map dialog, its map view, and the grid or info dialog.
     */
    public QrzLogbookPanel(Activity activity, ThemeColors theme, HistoryImporter service, SessionHolder controller, ConditionSupplier model) {
        this.deps = activity;
        this.callsignCache = theme;
        this.qrzService = service;
        this.controller = controller;
        this.model = model;
    }

    /**
     * Holder form: the logbook map of qsos in a full-screen dialog, over the tiles of the map source
     * in qrzService (the map settings). Each worked grid square is a marker at its centre, tallied
     * as the area overlays tally their areas; a QSO without a usable grid counts as unknown. The
     * view button opens the overlay chooser, and the dismiss releases the map (onDialogDismissed).
     */
    public void showMap(List qsos) {
        Activity activity = (Activity) this.deps;
        ThemeColors theme = (ThemeColors) this.callsignCache;
        LinkedHashMap<String, AreaTally> worked = new LinkedHashMap<>();
        ArrayList<GeoArea> markers = new ArrayList<>();
        int unknown = 0;
        for (Object item : qsos) {
            QsoRecord2 qso = (QsoRecord2) item;
            // The grid is trimmed and upper-cased, and only its first four characters are used, so
            // fn31pr and FN31 count in the same square. Fewer than four characters, or a prefix
            // that parseGridLocation rejects, counts as unknown.
            String grid = qso.gridSquare == null ? "" : qso.gridSquare.trim().toUpperCase(Locale.US);
            GeoPoint centre = grid.length() < 4 ? null : ActivationUtils.parseGridLocation(grid.substring(0, 4));
            if (centre == null) {
                unknown++;
                continue;
            }
            String key = grid.substring(0, 4);
            AreaTally previous = worked.get(key);
            // As for the areas, only a strictly later QSO replaces the latest time and call.
            boolean newer = previous == null || qso.timestamp > previous.latestTime;
            // Each QSO replaces the square's tally. For example, call A at time 100 and then call
            // B at time 100 in FN31 give count 2, time 100 and call A; a third QSO at 150 makes it
            // 3, 150 and that QSO's call.
            worked.put(key, new AreaTally(previous == null ? 1 : previous.count + 1,
                    newer ? qso.timestamp : previous.latestTime, key, newer ? qso.callsign : previous.callsign));
            if (previous == null) {
                // A marker is added only on a square's first QSO, so each square has one zero-size
                // box at its centre, in the order squares first appear.
                markers.add(new GeoArea(key, centre.latitude, centre.latitude, centre.longitude, centre.longitude,
                        Collections.emptyList(), true));
            }
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(theme.surfaceAlt);
        Button viewButton = new Button(activity);
        viewButton.setAllCaps(false);
        viewButton.setTag("logbook-map-view");
        root.addView(viewButton);
        TextView summary = new TextView(activity);
        summary.setTextColor(theme.secondaryText);
        summary.setPadding(dpToPx(12), 0, dpToPx(12), dpToPx(6));
        root.addView(summary);
        MapView map = AdifParser.createMapView(activity, new TileBitmapCache(activity.getApplicationContext()),
                (HistoryImporter) this.qrzService, false);
        map.setTag("logbook-map");
        // Height 0 with weight 1 makes the map fill the dialog below the view button and summary.
        root.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The one-element scope array (starting at GRIDS) and the empty overlay map are shared by
        // the updater and the view button's listener, so both work on the same selection.
        AwardScope[] scope = {AwardScope.GRIDS};
        EnumMap overlays = new EnumMap(AwardScope.class);
        MapViewUpdater updater = new MapViewUpdater(this, scope, overlays, new ReadOnlyList(markers), map,
                new ItemList(unknown, worked), viewButton, summary);
        // The listener gets its own copy of the qso list, so later changes to the caller's list do
        // not reach it.
        viewButton.setOnClickListener(new DialogActionListener(this, scope, overlays, new ArrayList<>(qsos), updater, map,
                2));
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).create();
        // The dialog and map are stored before show so that onDialogDismissed can match this
        // dialog and release this map.
        this.panel = dialog;
        this.pendingLookups = map;
        dialog.setOnShowListener(new DialogSetupListener(this, dialog, 11));
        dialog.setOnDismissListener(new AlertDismissListener(this, dialog, 0));
        // The updater runs once before show rather than waiting for the view button.
        updater.run();
        dialog.show();
    }

    /**
     * List form: deps holds the traffic filter, starting at ALL, and model holds a timeout state
     * whose lastSeen starts at Long.MIN_VALUE. panel holds the hold task that refresh runs, and
     * callsignCache and qrzService hold the list view and its adapter, both built with this
     * holder. The list's bottom padding is left unclipped, so the last rows can scroll up into it.
     */
    public QrzLogbookPanel(Context context, ThemeColors theme, int bottomPadding, RadioOperatingController operating) {
        this.deps = new LocalCacheStore(10, '\0');
        ((LocalCacheStore) this.deps).delegate = TrafficFilter.ALL;
        this.model = new TimeoutState();
        ((TimeoutState) this.model).lastSeen = Long.MIN_VALUE;
        this.panel = new DispatchRunnable4(18, this);
        this.presenter = "";
        this.pendingLookups = "";
        this.controller = operating;
        this.callsignCache = new TouchListView(this, context);
        this.qrzService = new MultiViewAdapter(this);
        ((TouchListView) this.callsignCache).setAdapter((ListAdapter) this.qrzService);
        ((TouchListView) this.callsignCache).setVerticalScrollBarEnabled(true);
        ((TouchListView) this.callsignCache).setScrollbarFadingEnabled(false);
        ((TouchListView) this.callsignCache).setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        ((TouchListView) this.callsignCache).setPadding(0, 0, 0, bottomPadding);
        ((TouchListView) this.callsignCache).setClipToPadding(false);
        ((TouchListView) this.callsignCache).setBackgroundColor(theme.cardBackground);
        ((TouchListView) this.callsignCache).setCacheColorHint(theme.cardBackground);
        ((TouchListView) this.callsignCache).setDivider(null);
        ((TouchListView) this.callsignCache).setDividerHeight(0);
        ((TouchListView) this.callsignCache).setItemsCanFocus(true);
    }

    /**
     * List form: runs the hold task now, so a queued item list is applied once the touch hold has
     * ended (or the task is posted again while it lasts), and redraws the visible rows in place.
     */
    public void refresh() {
        TouchListView listView = (TouchListView) this.callsignCache;
        // Dropped first so the hold task is never queued twice.
        listView.removeCallbacks((Runnable) this.panel);
        ((Runnable) this.panel).run();
        ((MultiViewAdapter) this.qrzService).notifyDataSetChanged();
    }

    /**
     * Value form: the boxed arguments are stored as given, nulls included, except that a null
     * confirmed or dxccName becomes an empty string.
     */
    public QrzLogbookPanel(Long seconds, Boolean startTimestamp, Integer endTimestamp, Boolean count, Boolean totalCount, Boolean stopped, String confirmed, String dxccName) {
        super();
        this.deps = seconds;
        this.callsignCache = startTimestamp;
        this.panel = endTimestamp;
        this.qrzService = count;
        this.controller = totalCount;
        this.model = stopped;
        this.presenter = confirmed == null ? "" : confirmed;
        this.pendingLookups = dxccName == null ? "" : dxccName;
    }
}
