package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.ActivationLocationCatalogDatabase_Impl;
import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * One class in several roles, told apart by the constructor used (kind):
 * 0, the activation location catalog's DAO; 1, the activation reference dialogs; 2, the
 * horizontal strip of calls above the decode list; 3, the pending QSO log queue. The static text
 * and button helpers serve the panels that keep their fields.
 */
public final class DecodeQueue {
    public Object receiveHost;
    public Object core;
    public Object coordinator;
    public Object panel;
    public Object controller;
    public Object spotTracker;
    public Object queueManager;
    public Object activeDialog;
    public Object pendingDismiss;
    public Object runtime;
    public Object titleBar;
    public Object cqSupplier;
    public DecodeHistory signalHistory;
    public Object qsoStore;
    public Object activeQso;
    public Object statusReporter;
    public Object operatorCallsign;
    public Object followUpTask;
    public Object bridgeHolder;
    public Object supplier;
    public Object cycle;
    public Object taskSupport;
    public Object hostAdapter;
    public Object dialogAction;
    public Object state;
    public Object receiver;
    public Object txCoordinator;
    public Object host;
    public Object context;

    public final int kind;

    // Role 0: the DAO.
    public final ActivationLocationCatalogDatabase_Impl database;

    // Role 1: the activation reference dialogs.
    public final Activity activity;
    public final ThemeColors palette;
    public final AppSupport session;
    public final AppSupport support;
    public final UiPoster scheduler;
    public final Object locationProvider;
    public final CatalogSession catalog;

    // Role 2: the call strip.
    public final QrzLogbookPanel identity;
    public final DispatchTask5 onSelect;
    public final ActionConsumer3 onLongPress;
    /** The scrolling strip; its only child is the row of call chips. */
    public final HorizontalScrollView b;
    public final LinearLayout row;

    // Role 3: QSOs waiting to be written to the log. Every use holds this object's monitor.
    public final ArrayList pending = new ArrayList();
    /** The entry linked to the save of each QSO key now running. */
    public final HashMap current = new HashMap();
    /** QSO keys whose save was claimed and has not finished. */
    public final HashSet inFlight = new HashSet();
    /** Recoveries of pending QSOs, by the pending entry they restore. */
    public final IdentityHashMap recoveries = new IdentityHashMap();
    /** Sessions whose write is claimed by a caller. */
    public final HashSet claimed = new HashSet();
    /** Built QSOs waiting for their save to answer, by record id (enqueue to buildResult/buildRange). */
    public final HashMap saving = new HashMap();

    // Role 4: the waterfall page (MainViewHolder.pickerSet). WorkspacePage builds the page's views
    // into these slots, so the TX offset field and lock button can be refreshed after the build.
    public Object stateBridge;
    public Object waterfallView;
    public Object overlayButton;
    public EditText offsetField;
    public Button lockButton;
    public LinearLayout layout;

    /** The DAO of the activation location catalog. */
    public DecodeQueue(ActivationLocationCatalogDatabase_Impl database) {
        this(0, database, null, null, null, null, null, null, null, null, null);
    }

    /** The reference dialogs of the activation screen (mode 1). */
    public DecodeQueue(Activity activity, ThemeColors palette, AppSupport session, AppSupport sessionAlt,
                       UiPoster scheduler, Object locationProvider, CatalogSession catalog, int mode) {
        this(mode, null, activity, palette, sessionAlt == null ? session : sessionAlt, scheduler, locationProvider,
                catalog, null, null, null);
    }

    /** The strip of calls shown above the decode list. */
    public DecodeQueue(Activity activity, ThemeColors palette, QrzLogbookPanel identity, DispatchTask5 onSelect,
                       ActionConsumer3 onLongPress) {
        this(2, null, activity, palette, null, null, null, null, identity, onSelect, onLongPress);
    }

    /**
     * The operating screen's decode workflow (role 4, MainActivity.components.decodeQueue): the
     * receive host, and the activity's TX coordinator, station queue, running QSO session, decode
     * records and slot cycle, as UiUpdate and DispatchTask read them. The same queue serves as
     * MainActivity.decodeStore for the station callsign prompt (submit, persistSelection).
     */
    public DecodeQueue(MainActivity activity, ReceiveHostAdapter receiveHost) {
        this(4, null, activity, null, null, null, null, null, null, null, null);
        this.receiveHost = receiveHost;
        this.receiver = receiveHost;
        this.host = receiveHost;
        this.coordinator = activity.txCoordinator;
        this.queueManager = activity.queue;
        this.activeQso = activity.qsoSession;
        this.spotTracker = activity.spots;
        this.cycle = activity.cycleController;
        // The station settings the callsign prompt's save reads (ActionClickListener4).
        this.context = activity.settings;
    }

    /** An empty pending QSO log queue. */
    public DecodeQueue() {
        this(3, null, null, null, null, null, null, null, null, null, null);
    }

    private DecodeQueue(int kind, ActivationLocationCatalogDatabase_Impl database, Activity activity, ThemeColors palette,
                        AppSupport session, UiPoster scheduler, Object locationProvider, CatalogSession catalog,
                        QrzLogbookPanel identity, DispatchTask5 onSelect, ActionConsumer3 onLongPress) {
        this.kind = kind;
        this.database = database;
        this.activity = activity;
        this.palette = palette;
        this.session = session;
        this.support = session;
        this.scheduler = scheduler;
        this.locationProvider = locationProvider;
        this.catalog = catalog;
        this.identity = identity;
        this.onSelect = onSelect;
        this.onLongPress = onLongPress;
        if (kind == 2) {
            b = new HorizontalScrollView(activity);
            b.setHorizontalScrollBarEnabled(false);
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            b.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            b = null;
            row = null;
        }
    }

    // ---- Role 0: DAO ----

    /** The catalog's state row (id 1), or null before the first build. */
    public final ClampedSample readState() {
        return (ClampedSample) DatabaseExecutor.execute(database, true, false, new ReadOperatorQueries(4));
    }

    /**
     * Locations inside the viewport that belong to at least one of programIds, nearest to the
     * center first and at most 2000. crossesDateline 1 takes longitudes from minLongitude east
     * through 180 to maxLongitude.
     */
    public final List queryViewport(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude,
                                    int crossesDateline, double centerLatitude, double centerLongitude,
                                    List<String> programIds) {
        return (List) DatabaseExecutor.execute(database, true, false, input -> {
            StringBuilder sql = new StringBuilder("SELECT * FROM activation_locations l WHERE l.latitude BETWEEN ? AND ?"
                    + " AND ((? = 0 AND l.longitude BETWEEN ? AND ?) OR (? = 1 AND (l.longitude >= ? OR l.longitude <= ?)))"
                    + " AND EXISTS (SELECT 1 FROM location_program_references m WHERE m.locationId = l.locationId"
                    + " AND m.programId IN (");
            for (int index = 0; index < programIds.size(); index++) {
                sql.append(index == 0 ? "?" : ",?");
            }
            sql.append(")) ORDER BY ((l.latitude - ?) * (l.latitude - ?))"
                    + " + ((CASE WHEN ABS(l.longitude - ?) > 180.0 THEN 360.0 - ABS(l.longitude - ?) ELSE ABS(l.longitude - ?) END)"
                    + " * (CASE WHEN ABS(l.longitude - ?) > 180.0 THEN 360.0 - ABS(l.longitude - ?) ELSE ABS(l.longitude - ?) END)),"
                    + " l.locationId LIMIT 2000");
            SqlStatement statement = ((Database) input).prepare(sql.toString());
            try {
                int arg = 0;
                statement.bindDouble(minLatitude, ++arg);
                statement.bindDouble(maxLatitude, ++arg);
                statement.bindLong(++arg, crossesDateline);
                statement.bindDouble(minLongitude, ++arg);
                statement.bindDouble(maxLongitude, ++arg);
                statement.bindLong(++arg, crossesDateline);
                statement.bindDouble(minLongitude, ++arg);
                statement.bindDouble(maxLongitude, ++arg);
                for (String programId : programIds) {
                    statement.bindString(++arg, programId);
                }
                statement.bindDouble(centerLatitude, ++arg);
                statement.bindDouble(centerLatitude, ++arg);
                for (int repeat = 0; repeat < 6; repeat++) {
                    statement.bindDouble(centerLongitude, ++arg);
                }
                int locationId = BelletoUtils.getColumnIndexOrThrow(statement, "locationId");
                int displayName = BelletoUtils.getColumnIndexOrThrow(statement, "displayName");
                int geometry = BelletoUtils.getColumnIndexOrThrow(statement, "geometry");
                int latitude = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                int longitude = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                ArrayList<ActivationLocation> result = new ArrayList<>();
                while (statement.step()) {
                    result.add(new ActivationLocation(
                            statement.isNull(locationId) ? null : statement.getString(locationId),
                            statement.isNull(displayName) ? null : statement.getString(displayName),
                            statement.isNull(geometry) ? null : statement.getString(geometry),
                            statement.getDouble(latitude),
                            statement.getDouble(longitude)));
                }
                return result;
            } finally {
                statement.close();
            }
        });
    }

    // ---- Role 4: the waterfall page ----

    /**
     * The panel controller that owns the TX offset, reached through the activity that shows the
     * page; null before the page has been built.
     */
    public final MainPanelController offsetOwner() {
        View anchor = offsetField != null ? offsetField : layout;
        if (anchor == null || !(anchor.getContext() instanceof MainActivity)) {
            return null;
        }
        return (MainPanelController) ((MainActivity) anchor.getContext()).services.owner;
    }

    /**
     * Whether the TX offset is locked, as the lock button shows it; false before the page has been
     * built.
     */
    public final boolean isOffsetLocked() {
        MainPanelController owner = offsetOwner();
        return owner != null && owner.isRadioEnabled();
    }

    /**
     * Brings the page up to date: the offset field shows the offset now in effect unless the
     * operator is typing in it, and the page is laid out and drawn again.
     */
    public final void refreshLayout() {
        MainPanelController owner = offsetOwner();
        if (owner != null && offsetField != null && !offsetField.hasFocus()) {
            setText(offsetField, String.valueOf(owner.getTxOffset()));
        }
        if (layout != null) {
            layout.requestLayout();
        }
        if (waterfallView instanceof View) {
            ((View) waterfallView).invalidate();
        }
    }

    /**
     * Applies the TX offset typed into field, as the Set button does. A value that is not a whole
     * number of hertz is marked on the field and changes nothing; the controller clamps the value
     * to the mode's audio range and defers it while a transmission is committed.
     */
    public final void submitInput(EditText field) {
        MainPanelController owner = offsetOwner();
        if (owner == null) {
            return;
        }
        int hz;
        try {
            hz = Integer.parseInt(readText(field));
        } catch (NumberFormatException e) {
            field.setError("Enter the TX offset in Hz");
            return;
        }
        field.setError(null);
        owner.setTxOffset(hz);
        field.clearFocus();
        InputMethodManager keyboard = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        setText(field, String.valueOf(owner.getTxOffset()));
    }

    // ---- Text and button helpers ----

    /** A field's text without outer blanks; "" for an empty field. */
    public static String readText(EditText field) {
        return readRaw(field).trim();
    }

    /** A field's text as typed. */
    public static String readRaw(EditText field) {
        CharSequence text = field.getText();
        return text == null ? "" : text.toString();
    }

    /** Replaces a field's text and puts the cursor after it. */
    public static void setText(EditText field, String text) {
        field.setText(text);
        field.setSelection(field.getText() == null ? 0 : field.getText().length());
    }

    /** Shows the TX offset lock state on its button: a closed lock while locked. */
    public static void updateLockButton(Button button, boolean locked) {
        button.setText(locked ? "\uD83D\uDD12" : "\uD83D\uDD13");
        button.setSelected(locked);
    }

    public static void applyLockState(Button button, boolean locked) {
        updateLockButton(button, locked);
    }

    /** Takes a kept view out of its old parent so the rebuilt page can add it. */
    public static void bindWaterfall(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * The references with each program and reference once (compared without case), the first
     * occurrence kept in its place.
     */
    public static ArrayList<ActivationReference> toReferences(List<ActivationReference> references) {
        LinkedHashMap<String, ActivationReference> unique = new LinkedHashMap<>();
        if (references != null) {
            for (ActivationReference reference : references) {
                if (reference == null) continue;
                String key = (reference.program == null ? "" : reference.program.id) + " "
                        + (reference.reference == null ? "" : reference.reference.trim().toUpperCase(Locale.US));
                unique.putIfAbsent(key, reference);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Asks, for entries[index] (a checked location candidate), how the station relates to it and
     * whether to remember the mapping; "Use" adds it to chosen and "Skip" passes it over, both
     * going on with index + 1. Past the last entry chosen goes to done.
     */
    public final void showNextChoice(ActivationRecord station, ArrayList entries, int index, ArrayList chosen,
                                     ResultConsumer done) {
        if (index >= entries.size()) {
            done.accept(chosen);
            return;
        }
        SnapshotConfig entry = (SnapshotConfig) entries.get(index);
        ActivationReference reference = entry.config;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        Spinner containment = new Spinner(activity);
        // The positions are the ones RememberLocationClickListener maps back to a RelationType.
        ArrayAdapter<String> relations = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                new String[]{"Exact", "Contained in", "Overlaps"});
        relations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        containment.setAdapter(relations);
        if (entry.inputs == RelationType.CONTAINED_IN) {
            containment.setSelection(1);
        } else if (entry.inputs == RelationType.OVERLAPS) {
            containment.setSelection(2);
        }
        content.addView(containment);
        CheckBox remember = new CheckBox(activity);
        remember.setText("Remember for this location");
        content.addView(remember);
        String program = reference.program == null ? "" : reference.program.label + " ";
        String name = reference.name == null || reference.name.isEmpty() ? "" : " (" + reference.name + ")";
        new AlertDialog.Builder(activity)
                .setTitle(program + reference.reference + name)
                .setMessage((station == null ? "This location" : station.label) + " (" + (index + 1) + " of "
                        + entries.size() + ")")
                .setView(content)
                .setCancelable(false)
                .setPositiveButton("Use", new RememberLocationClickListener(this, chosen, entry, remember, station,
                        containment, entries, index, done))
                .setNegativeButton("Skip", new DialogChoiceClickListener(this, station, entries, index, chosen, done))
                .show();
    }

    // ---- Role 4: station selection (receiver, coordinator, host) ----

    /**
     * The operating state now, for a confirmation or a deferred selection to compare with the
     * state it was started under: own callsign, mode, the band's dial frequency for that mode,
     * the QSO partner and sequence, and whether the radio is transmitting.
     */
    public final OperatingState currentState() {
        MainActivity activity = ((ReceiveHostAdapter) receiver).activity;
        ActivityBinding ui = (ActivityBinding) activity.controllers.ui;
        FtMode mode = ui.currentMode();
        Band band = ui.currentBand();
        long dialHz = band == null || mode == null ? 0L : band.dialFrequency(mode);
        String call = new SettingsStore(activity.preferences, -1, false).getCallsign();
        QsoSession qso = activity.qsoSession;
        return new OperatingState(call, mode, dialHz, qso.targetCall(), qso.getSequence(), activity.transmitActive);
    }

    /**
     * Works the station of a decode the operator chose (a tapped row, or an AP decode accepted
     * outside the running QSO): it becomes the activity's pending start, and the deferred start
     * takes it up as soon as the transmitter is free, which may be at once.
     */
    public final void deferCandidate(Candidate candidate) {
        MainActivity activity = ((ReceiveHostAdapter) receiveHost).activity;
        String myCall = activity.stationProfile.callsign();
        // A decode addressed to us is a station that called us; any other is one we call.
        CallDirection origin = Callsigns.same(myCall, candidate.recipient)
                ? CallDirection.THEY_CALLED_US : CallDirection.WE_CALLED_THEM;
        activity.qsoRecorder.setPendingStart(
                new PendingStart(candidate.callsign, -1L, origin, true, SelectionSource.OPERATOR_SELECTION));
        // The station lists key their CQ rows on the selection count, so they show the new pick.
        activity.stationSelection.changed();
        activity.runtimeServices.scheduleDeferredStart(0);
    }

    /**
     * The station callsign prompt's save: the station settings are written off the UI thread with
     * the "honor a fresh inbound R report" choice, and done gets the Outcome on the UI thread.
     */
    public final void submit(boolean honorFreshRReport, ResultConsumer done) {
        MainActivity activity = ((ReceiveHostAdapter) receiver).activity;
        ((ActivityBinding) activity.controllers.ui).applySettings(honorFreshRReport, done);
    }

    /**
     * Keeps the station selected before the prompt (RadioTask kind 12, once the operating state is
     * unchanged): its pending start stays with the QSO recorder and the deferred start takes it up
     * as soon as the transmitter is free.
     */
    public final void persistSelection() {
        MainActivity activity = ((ReceiveHostAdapter) receiver).activity;
        if (activity.qsoRecorder.getPendingStart() != null) {
            activity.runtimeServices.scheduleDeferredStart(0);
        }
    }

    /**
     * Starts the activity's continuous receive loop as the startup permission step does: running
     * is set under the loop's lock, a missing or dead worker is started fresh and a live one is
     * woken.
     */
    public final void startDecoding() {
        ReceiveLoop receiveLoop = ((ReceiveHostAdapter) receiveHost).activity.receiver;
        if (receiveLoop == null) {
            return;
        }
        synchronized (receiveLoop) {
            Thread worker = receiveLoop.worker;
            receiveLoop.running = true;
            if (worker == null || !worker.isAlive()) {
                receiveLoop.startWorker();
            } else {
                worker.interrupt();
            }
        }
    }

    /** Lets the receive host take up receiving again (ReceiveHostAdapter.resumeReceive). */
    public final void resumeDecoding() {
        ((ReceiveHostAdapter) receiveHost).resumeReceive();
    }

    // ---- Role 3: pending QSO log ----

    public final synchronized boolean isPending(Descriptor descriptor) {
        return pending.contains(descriptor);
    }

    /** How many pending entries are for the same QSO as descriptor. */
    public final synchronized int pendingCount(Descriptor descriptor) {
        Object key = descriptor.record.key();
        int count = 0;
        for (Object item : pending) {
            if (key.equals(((Descriptor) item).record.key())) count++;
        }
        return count;
    }

    /** True when descriptor is pending and no recovery of it runs yet. */
    public final synchronized boolean claimRecovery(Descriptor descriptor) {
        return pending.contains(descriptor) && !recoveries.containsKey(descriptor);
    }

    /** Claims the write of a session; false when another caller holds it. */
    public final synchronized boolean tryClaim(SessionAdapter session) {
        return claimed.add(session);
    }

    public final synchronized void release(SessionAdapter session) {
        claimed.remove(session);
    }

    /**
     * A QSO whose log write did not complete becomes a pending entry; the entry is returned so a
     * recovery can be started for it (QsoCompletionController.startDecode claims it here).
     */
    public final synchronized Descriptor buildDescriptor(QsoRecord2 record, CallDirection direction, String stationId) {
        Descriptor descriptor = new Descriptor(record, direction, stationId);
        pending.add(descriptor);
        return descriptor;
    }

    /**
     * Keeps a QSO whose write the store left pending, with the reason it gave, for a later save;
     * the entry is returned so its recovery can be started.
     */
    public final synchronized Descriptor persist(QsoRecord2 record, CallDirection direction, String message) {
        Descriptor descriptor = new Descriptor(record, direction, "");
        descriptor.message = message;
        pending.add(descriptor);
        return descriptor;
    }

    /** Drops descriptor from the pending entries and its recovery; true when it was pending. */
    public final synchronized boolean removeEntry(Descriptor descriptor) {
        recoveries.remove(descriptor);
        return pending.remove(descriptor);
    }

    /** Clears the recovery claim that session holds (it wraps the pending entry it restores). */
    public final synchronized void clearPending(SessionAdapter session) {
        Object descriptor = session.target;
        if (recoveries.get(descriptor) == session) {
            recoveries.remove(descriptor);
        }
    }

    /** Whether session's recovery may be tried again: it still holds the claim and its entry is still pending. */
    public final synchronized boolean canRetry(SessionAdapter session) {
        Object descriptor = session.target;
        return recoveries.get(descriptor) == session && pending.contains(descriptor);
    }

    /**
     * The pending QSOs as the status panel lists them, in queue order: each record with its band,
     * the time it ended and its card state (the card's 0 review to 3 discarding are PendingLog's
     * PENDING to DISCARDING).
     */
    public final synchronized List pendingEntries() {
        ArrayList entries = new ArrayList(pending.size());
        for (Object item : pending) {
            Descriptor descriptor = (Descriptor) item;
            QsoRecord2 record = descriptor.record;
            entries.add(new PendingLog(record, record.bandName, record.endMillis, descriptor.state + 1));
        }
        return entries;
    }

    /**
     * Takes a built QSO for saving and returns it. A QSO built again under the same record id
     * replaces the earlier build, so the save writes the newest values; buildResult and
     * buildRange drop the id once the write has answered.
     */
    public final synchronized QsoRecord2 enqueue(QsoRecord2 record) {
        saving.put(record.recordId, record);
        return record;
    }

    /**
     * Writes record through the controller's QSO log queue (writer, ActionDispatcher kind 9). The
     * first outcome reaches result as buildResult makes it; later ones are dropped. With
     * markRecentQso the session is handed on, so a newly logged call is recorded as worked there.
     */
    public final void submitLog(QsoRecord2 record, QsoSession session, ActionDispatcher writer,
            ResultHandler result, boolean markRecentQso) {
        writer.writeQsoLog(record, new DispatchingConsumer3(this, new java.util.concurrent.atomic.AtomicBoolean(),
                result, record, markRecentQso ? session : null, 2));
    }

    /**
     * The log write's outcome as the completion handlers read it: QsoResult 1 (logged) is code 1
     * and announced, 2 (already in the log) is code 2 and not announced, and an invalid record, a
     * failed write or no outcome at all is code 5 with the reason. The record id is free for a
     * new save afterwards. session is non-null when the call is to be recorded as worked.
     */
    public final TaggedMessage buildResult(QsoRecord2 record, QsoResult result, QsoSession session) {
        synchronized (this) {
            saving.remove(record.recordId);
        }
        if (result == null) {
            return new TaggedMessage(5, record, "No result from the log write", false);
        }
        QsoRecord2 stored = result.record != null ? result.record : record;
        switch (result.resultCode) {
            case 1:
                if (session != null) {
                    synchronized (session) {
                        session.services.recordWorked(stored.endMillis, stored.callsign);
                    }
                }
                return new TaggedMessage(1, stored, result.message, true);
            case 2:
                return new TaggedMessage(2, stored, result.message, false);
            default:
                return new TaggedMessage(5, stored, result.message, false);
        }
    }

    /**
     * Saves a completed QSO: an entry the options did not accept is not written (code 1, nothing
     * to show). Otherwise the write goes to the controller's QSO log queue (writer, kind 9), the
     * queued task runs, and the outcome reaches result as buildRange makes it.
     */
    public final void logCompleted(LogEntryOptions options, QsoRecord2 record, QsoSession session,
            ActionDispatcher writer, long nowMillis, QsoLogTask queued, ResultHandler result) {
        if (!options.accepted || record == null) {
            result.accept(new Range2(1, 0, false, record, "Logging not accepted for " + options.callsign));
            return;
        }
        writer.writeQsoLog(record, new DispatchingConsumer3(this, new java.util.concurrent.atomic.AtomicBoolean(),
                result, record, session, 5));
        queued.run();
    }

    /**
     * The completed-QSO write's outcome as QsoCompletionController.handleLogResult reads it: start
     * 0 goes on to the log report, whose code is end (1 logged and announced, 2 already in the
     * log); a failed write or no outcome is 5 on both sides, which keeps the QSO pending for a
     * recovery, with the reason as the label.
     */
    public final Range2 buildRange(QsoRecord2 record, QsoResult result) {
        synchronized (this) {
            saving.remove(record.recordId);
        }
        if (result == null) {
            return new Range2(5, 5, false, record, "No result from the log write");
        }
        QsoRecord2 stored = result.record != null ? result.record : record;
        switch (result.resultCode) {
            case 1:
                return new Range2(0, 1, true, stored, result.message);
            case 2:
                return new Range2(0, 2, false, stored, result.message);
            default:
                return new Range2(5, 5, false, stored, result.message);
        }
    }

    /** The oldest pending QSO as the status panel's draft; null when none is pending. */
    public final synchronized DraftEntry currentDraft() {
        if (pending.isEmpty()) {
            return null;
        }
        Descriptor first = (Descriptor) pending.get(0);
        return new DraftEntry(first.record, first.state);
    }

    /** Forgets every pending entry, claim and recovery. */
    public final synchronized void clear() {
        pending.clear();
        current.clear();
        inFlight.clear();
        recoveries.clear();
        claimed.clear();
        saving.clear();
    }

    /**
     * The location dialog's pick: the location goes into the one-element array that the choose
     * action reads, the other programs found there into discovered, and the location's reference
     * of this program, when it has one, into the reference field.
     */
    public final void applySelection(ActivationRecord location, ProgramId program, ActivationRecord[] selected,
            ArrayList discovered, EditText reference, TextView status, Button choose) {
        selected[0] = location;
        discovered.clear();
        for (Object each : location.getReferences()) {
            ActivationReference ref = (ActivationReference) each;
            if (program.equals(ref.program)) {
                reference.setText(ref.reference);
            } else if (!discovered.contains(ref.program)) {
                discovered.add(ref.program);
            }
        }
        status.setText(location.displayName);
        choose.setEnabled(true);
    }

    /** Shows the activation's current location in a dialog that opens with one. */
    public final void loadInitial(ActivationRecord location, ProgramId program, ActivationRecord[] selected,
            ArrayList discovered, EditText reference, TextView status, Button choose) {
        applySelection(location, program, selected, discovered, reference, status, choose);
    }
}
