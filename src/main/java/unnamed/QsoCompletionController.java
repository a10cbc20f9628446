/*
 * One class serving three roles, each set up by its own constructor: the checkbox role builds the
 * per-activation QRZ, Club Log and LoTW log boxes; the completion role builds, claims and submits
 * QSO log entries and reports their results; the decode-watch role keeps alert ignore entries and
 * cooldown starts and saves cooldowns in the background. Each constructor fills only its own
 * role's fields, and logStore, ctx and counter hold different objects per role. So a method should
 * only be called on an instance built for the role whose fields it reads. completeQso claims a
 * completion latch so a target is logged once, and the result handlers funnel into logQso, which
 * reports by action code.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Handles QSO completion and logging, the per-activation service log checkboxes and the
 * decode-watch cooldown bookkeeping.
 */
public final class QsoCompletionController {
    // ── decode watch ── //
    public SessionAdapter session;
    /**
     * Runs the background cooldown save submitted by saveCooldowns.
     */
    public SwitchedCallback executorProvider;
    public IgnoreMap ignoreMap;
    /**
     * Insertion-ordered; saveCooldowns copies its values into the list handed to the save task.
     */
    public LinkedHashMap cooldownStarts;
    public LinkedHashSet suppressedAlertFingerprints;
    /**
     * Starts as the shared immutable empty list.
     */
    public List activeCooldowns;
    /**
     * Set by saveCooldowns just before it submits; once set, saveCooldowns returns without saving.
     */
    public boolean stopped;
    // Alerts kept while the activity is away (the batches go to `counter`).
    public ReadOnlyList retainedAlerts;

    // Shared by QSO completion and decode watch.
    public MainActivityBridge callback;

    // ── activation checkboxes ── //
    public Activity activity;
    public ThemeColors deps;
    public ActivityBinding workflow;
    public AppSupport support;
    public Activation currentActivation;
    /**
     * When false, every checkbox is created disabled, whatever the restored flags say.
     */
    public boolean recovered;
    public CheckBox qrzCheckbox;
    public CheckBox clublogCheckbox;
    public CheckBox lotwCheckbox;

    // ── QSO completion ── //
    public QsoSession qso;
    public RadioStartupHelper radio;
    public ExchangeBuilder settings;
    public DecodeQueue client;
    public ClockHost clockHost;
    public RadioOperatingController handler;
    /**
     * Raised before each submission in submitLog and completeQso, so it counts submitted writes,
     * not confirmed ones.
     */
    public AtomicInteger accepted;
    /** Set while a QSO save is in flight; the completion handlers clear it when the save resolves. */
    public boolean active;

    // Role slots read through casts: the QSO-completion role keeps its decode queue, activity
    // bridge and accepted counter here; the checkbox role keeps its AppSupport and the LoTW box.
    public Object logStore;
    public Object ctx;
    public Object counter;

    public QsoCompletionController(Activity activity, ThemeColors deps, ActivityBinding workflow, AppSupport support,
                                   Activation activation, boolean recovered) {
        this.activity = activity;
        this.deps = deps;
        this.workflow = workflow;
        this.support = support;
        this.currentActivation = activation;
        this.recovered = recovered;

        // The flags restored for this activation id decide only whether a box is enabled; the
        // activation's own fields decide whether it starts checked.
        ServiceLogFlags restored = workflow.restoreServiceFlags(activation.id);

        this.qrzCheckbox = createCheckBox(R.string.qrz_log_this_activation, activation.qrzLogbook, restored.qrzEnabled);
        this.clublogCheckbox = createCheckBox(R.string.clublog_log_this_activation, activation.clublog, restored.clublogEnabled);
        this.lotwCheckbox = createCheckBox(R.string.lotw_log_this_activation, activation.lotw, restored.lotwEnabled);
        this.logStore = support;
        // In this role logStore holds the AppSupport and counter holds the LoTW box.
        this.counter = lotwCheckbox;
    }

    public CheckBox createCheckBox(int labelRes, boolean checked, boolean enabledByDefault) {
        CheckBox cb = new CheckBox(activity);
        cb.setText(labelRes);
        cb.setTextColor(deps.primaryText);
        cb.setChecked(checked);
        // A box is enabled only after recovery, and then only if its restored flag allows it or it
        // is already checked; recovered true, checked false and flag false leave it disabled.
        cb.setEnabled(recovered && (enabledByDefault || checked));
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // it.
        cb.setOnCheckedChangeListener(new CheckChangeListener2(this, cb, 0));
        return cb;
    }

    public QsoCompletionController(QsoSession qso, RadioStartupHelper radio, ExchangeBuilder builder,
                                   DecodeQueue queue, ClockHost clockHost, ReceiveWindowHistory history,
                                   MainActivityBridge callback, RadioOperatingController scheduler) {
        accepted = new AtomicInteger();
        if (qso == null || radio == null || builder == null || queue == null || clockHost == null || history == null || scheduler == null) {
            Checks.throwIllegalArgument("QSO completion dependencies are required.");
            throw null;
        }
        this.qso = qso;
        this.radio = radio;
        this.settings = builder;
        this.client = queue;
        this.clockHost = clockHost;
        this.callback = callback;
        this.handler = scheduler;
        // In this role logStore is the decode queue, ctx the activity bridge and counter the
        // accepted counter.
        this.logStore = queue;
        this.ctx = callback;
        this.counter = accepted;
    }

    public QsoCompletionController(SessionAdapter session, SwitchedCallback executorProvider, MainActivityBridge callback) {
        // The watch-alert ignore entries (callsign keyed); the decode watch prunes them by age.
        ignoreMap = new IgnoreMap(8);
        cooldownStarts = new LinkedHashMap<>();
        suppressedAlertFingerprints = new LinkedHashSet<>();
        activeCooldowns = Collections.EMPTY_LIST;
        if (executorProvider == null) {
            Checks.throwIllegalArgument("Decode-watch dependencies are required.");
            throw null;
        }
        this.session = session;
        this.executorProvider = executorProvider;
        this.callback = callback;
        // In this role logStore holds the bridge.
        this.logStore = callback;
    }

    /** Follow-up work of a log write runs on the main thread, after the current message. */
    public static void post(Runnable task) {
        // A new Handler on the main looper queues the task behind messages already waiting, so it
        // never runs inside this call, even on the main thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(task);
    }

    public static void runQuietly(Runnable action) {
        // Only RuntimeException and LinkageError are swallowed; other Errors still propagate.
        try { action.run(); } catch (RuntimeException | LinkageError ignored) {
            // Failures of secondary work are ignored.
        }
    }

    /** Forgets the call in the session unless a pending decode still refers to it. */
    public void releaseCallIfIdle(String call) {
        DecodeQueue queue = client;
        synchronized (queue) {
            // Under the queue lock, any pending decode whose callsign matches ignoring case keeps
            // the call; a null call skips the scan and goes straight to forgetCall.
            if (call != null) {
                ArrayList pending = (ArrayList) queue.pending;
                int size = pending.size();
                int index = 0;
                while (index < size) {
                    Object item = pending.get(index);
                    index++;
                    if (((Descriptor) item).record.callsign.equalsIgnoreCase(call)) {
                        return;
                    }
                }
            }
        }
        // The session lock is taken only after the queue lock is released, so this method never
        // holds both at once.
        QsoSession session = qso;
        synchronized (session) {
            session.services.forgetCall(call);
        }
    }

    public void submitLog(QsoRecord2 record, boolean markRecentQso,
                          java.util.function.Consumer onResult) {
        RadioOperatingController controller = handler;
        // A null record is answered at once and is not counted in accepted.
        if (record == null) {
            onResult.accept(new TaggedMessage(5, false, null));
            return;
        }
        // The counter rises before the asynchronous write is queued.
        accepted.incrementAndGet();
        ResultHandler result = new ResultHandler(this, record, onResult, 9);
        // Fails fast before anything is queued if the scheduler is missing.
        Objects.requireNonNull(controller);
        client.submitLog(
                record, qso, new ActionDispatcher(9, controller),
                result, markRecentQso);
    }

    public void releaseInboundCloseout(String outcome) {
        String call = qso.getCallSign();
        // Resuming as if they called us produces the closeout handoff; no new log entry is
        // written, because the earlier log is kept.
        CompletionEvent event = clockHost.resumeAfter(CallDirection.THEY_CALLED_US);
        MainActivityBridge bridge = callback;
        bridge.handleQsoHandoff(event.message, event.entry);
        bridge.logMessage("Closeout reply sent to " + call + "; the existing QSO log was retained.");
        bridge.logByKind("Inbound closeout released without duplicate log: call=" + call + " outcome=" + outcome);
        MainActivity main = bridge.activity;
        TargetTracker tracker = (TargetTracker) main.controllers.targetTracker;
        // The tracker is cleared only when it is active and aimed at this call, compared ignoring
        // case; needsRefresh is set before update so the update redraws.
        if (tracker != null && tracker.isActive() && tracker.targetCall.equalsIgnoreCase(call)) {
            tracker.targetCall = "";
            tracker.needsRefresh = true;
            tracker.update();
        }
        bridge.refreshOperatingView();
        // The decode panel is refreshed only when the decode list view exists.
        if (main.views.decodeList != null) {
            main.ui.decodePanel.refresh();
        }
    }

    public ConfirmationTag buildWatchAlert(Candidate previous) {
        List rareFlags = Collections.EMPTY_LIST;
        if (!suppressedAlertFingerprints.isEmpty()) {
            List filtered = new ArrayList<>();
            Iterator iterator = rareFlags.iterator();
            if (iterator.hasNext()) {
                iterator.next().getClass();
                Checks.throwUnexpected();
                return null;
            }
            rareFlags = filtered;
        }
        // A tag is built only for an inactive previous candidate with a non-empty flag list; every
        // other case returns ConfirmationTag.EMPTY.
        if (previous != null && !previous.active && rareFlags != null && !rareFlags.isEmpty()) {
            TagGroup spec = TagGroup.EMPTY;
            for (Object flag : rareFlags) {
                if (flag == null) {
                    continue;
                }
                Checks.throwUnexpected();
                return null;
            }
            ArrayList actuallyRare = new ArrayList<>();
            ArrayList workedBand = new ArrayList<>();
            for (Object flag : rareFlags) {
                if (flag == null) {
                    continue;
                }
                Checks.throwUnexpected();
                return null;
            }
            // With both lists empty the shared EMPTY tag is returned instead of a new one.
            if (actuallyRare.isEmpty() && workedBand.isEmpty()) return ConfirmationTag.EMPTY;
            return new ConfirmationTag(actuallyRare, workedBand);
        }
        return ConfirmationTag.EMPTY;
    }

    /** Claims the pending recovery for a decode and asks the radio controller to restore it. */
    public void startDecode(QsoRecord2 record, Descriptor decode) {
        DecodeQueue queue = client;
        SessionAdapter queued;
        synchronized (queue) {
            // Claiming and registering the recovery happen under one queue lock, so only one
            // caller can start recovery for a decode. The identity map is keyed by the pending
            // entry instance itself.
            if (!queue.claimRecovery(decode)) {
                queued = null;
            } else {
                Descriptor key;
                queued = new SessionAdapter(key = decode);
                ((IdentityHashMap) queue.recoveries).put(key, queued);
            }
        }
        // A null value means the recovery was already claimed, so this caller does nothing
        // further.
        if (queued == null) return;
        final java.util.concurrent.atomic.AtomicBoolean showDecodes = new java.util.concurrent.atomic.AtomicBoolean();
        // The flag starts false and is shared with the reply handler.
        ReplyHandler reply = new ReplyHandler(this, showDecodes, queued, record, 7);
        try {
            handler.recoverPending(decode, reply);
        } catch (RuntimeException error) {
            // A synchronous failure of recoverPending goes to the same reply as an unconfirmed
            // tag, so the claimed recovery still gets an answer; a NullPointerException without a
            // message is reported as "NullPointerException".
            reply.accept(ConfirmationTag.unconfirmed(
                            error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        } catch (LinkageError error) {
            reply.accept(ConfirmationTag.unconfirmed(
                            error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        }
    }

    public void handleStorageResult(String tag, TaggedMessage result, QsoRecord2 fallback) {
        MainActivityBridge bridge = callback;
        // An empty tag is not logged; a null tag would throw here.
        if (!tag.isEmpty()) {
            bridge.logMessage(tag);
        }
        QsoRecord2 stored = result.options;
        String message = result.message;
        int action = result.code;
        // The stored record is preferred over the fallback, and storeRecording is false, so no
        // worked entry is recorded from this path.
        logQso(stored != null ? stored : fallback, action, result.strict, false);
        // A storage reason is shown only for action 5 with a non-empty message.
        if (action == 5 && !message.isEmpty())
            bridge.logMessage("Storage reason: ".concat(message));
        bridge.refreshOperatingView();
        MainActivity main = bridge.activity;
        if (main.views.decodeList != null) main.ui.decodePanel.refresh();
    }

    public void handleLogResult(String tag, QsoEntry normalized,
                                Range2 result, SpotRecord upload) {
        MainActivityBridge bridge = callback;
        if (!tag.isEmpty()) {
            bridge.logMessage(tag);
        }
        QsoSession session = qso;
        int action = result.start;
        String warning = result.label;
        int spotDecision = result.end;
        // Action 1 ends silently, and actions 2 and 3 only refresh the view, before any spot or
        // log reporting.
        if (action == 1) return;
        if (action == 2 || action == 3) {
            bridge.refreshOperatingView();
            return;
        }
        // Spot decision 3 is recorded under the session lock; a failure there does not stop the
        // QSO reporting below.
        if (spotDecision == 3) {
            try {
                synchronized (session) {
                    ((QsoQueueManager) session.services.target).recordDecision(upload, 7);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Spot logging failures are ignored.
            }
        }
        QsoRecord2 displayRecord = result.source;
        // The entry's own record stands in when the result carries none.
        if (displayRecord == null) displayRecord = normalized.record;
        // The spot decision is passed to logQso as its action code, and a worked entry is recorded
        // only if the entry's sequence is still the session's current one.
        if (spotDecision != 0) {
            logQso(displayRecord, spotDecision, result.inclusive, session.isSequence(normalized.options.sequence));
        }
        // Actions 4 and 5 report a deferred retry and stop; the warning is appended only when
        // non-empty.
        if (action == 4 || action == 5) {
            bridge.logMessage("Log write failed for " + normalized.callsign
                    + "; retry pending while operation continues."
                    + (warning.isEmpty() ? "" : " Reason: ".concat(warning)));
            bridge.logByKind(
                    "QSO log deferred without blocking operation: call=" + normalized.callsign
                            + " mode=" + normalized.record.mode.label
                            + " origin=" + normalized.direction.label);
            return;
        }
        LogEntryOptions options = normalized.options;
        String logged = normalized.callsign;
        // If the session has moved to another sequence since the entry was built, no completion
        // message is shown.
        if (!session.isSequence(options.sequence)) return;
        if (action == 3 || action == 5 || action == 7) {
            bridge.logMessage("QSO logged with " + logged + "; sending courtesy 73.");
            bridge.logByKind(
                    "RR73 completion logged before courtesy TX: call=" + logged
                            + " activity=" + ((ActivityBinding) bridge.activity.controllers.activityBinding).currentActivation().kind.name()
                            + " phase=" + session.getState().name());
        } else {
            // Other actions only refresh the operating view.
            bridge.refreshOperatingView();
        }
    }

    public void onWatchAlert(ReadOnlyList set, List results) {
        boolean snapshotPublished;
        try {
            // A rendering failure is logged as a warning and the whole batch is skipped, including
            // the cooldown save.
            snapshotPublished = callback.showWatchAlert(set);
        } catch (RuntimeException | LinkageError error) {
            MainActivityBridge bridge = callback;
            String message = TextUtil.withError("Watch alert rendering failed: ", error);
            ((ActivityBinding) bridge.activity.controllers.sessionBinding).logWarning(message);
            return;
        }
        // Nothing is recorded when no snapshot was published.
        if (!snapshotPublished) return;
        ((ActivityBinding) callback.activity.controllers.sessionBinding).nowMillis();
        Clock.elapsedNow();
        // Each result is one decode's batch (ReceiveHostAdapter.publishWatchAlerts): the decode and
        // its rule matches.
        for (DeviceBatch result : (List<DeviceBatch>) results) {
            Iterator iterator = result.items.iterator();
            if (!iterator.hasNext()) continue;
            if (iterator.next() != null) {
                Checks.throwUnexpected();
                return;
            }
            IgnoreMap store = ignoreMap;
            String call = result.header.callsign;
            synchronized (store) {
                throw null;
            }
        }
        saveCooldowns(true);
    }

    public void saveCooldowns(boolean serializeCooldownSnapshot) {
        LinkedHashMap starts = cooldownStarts;
        // Nothing is saved once a save was started or when no cooldown has been recorded.
        if (stopped || starts.isEmpty()) return;
        // The values are copied, so the background task works on its own list rather than the live
        // map.
        ArrayList active = new ArrayList<>(starts.values());
        // The cutoff is one day (86,400,000 ms) before the session's current time; the save task
        // receives it with the snapshot.
        final long expirationMillis =
                ((ActivityBinding) callback.activity.controllers.sessionBinding).nowMillis()
                        - 86400000L;
        // Setting stopped before submitting means a second call returns early instead of queueing
        // another save.
        stopped = true;
        executorProvider.submitTask(
                "watch-cooldowns-save",
                new DeferredTask(this, active, expirationMillis, 4),
                new ErrorLogBridge(this, serializeCooldownSnapshot));
    }

    public String reportRecoveryFailure(QsoRecord2 record,
                                        String details) {
        // Null or blank details are replaced by a default reason.
        String reason = details == null || details.isBlank()
                ? "recovery write not confirmed" : details;
        // A reason longer than 160 characters is cut to 160 plus an ellipsis, so a 200-character
        // reason becomes 161 characters.
        if (reason.length() > 160) reason = reason.substring(0, 160).concat("\u2026");
        String message = TextUtil.appendAll(new StringBuilder("Pending QSO recovery could not be stored for "),
                record.callsign, "; keep the app open and resolve storage. Reason: ", reason);
        // The message is returned even if logging it throws.
        try { callback.logByKind(message); }
        catch (RuntimeException | LinkageError ignored) {
            // The message is returned even if logging it fails.
        }
        return message;
    }

    public void handleActivation(CallDirection direction,
                                 String callSign,
                                 String grid) {
        MainActivityBridge cb = callback;
        boolean theyCalledUs = direction.isTheyCalledUs();
        ClockHost host = clockHost;
        // Each follow-up runs through runQuietly, so one failing step does not stop the next;
        // callSign and grid are used only on the other path.
        if (theyCalledUs) {
            CompletionEvent event = host.resumeAfter(
                    CallDirection.THEY_CALLED_US);
            cb.handleQsoHandoff(event.message, event.entry);
            runQuietly(new QsoCompletionLogger(this, event, 0));
            runQuietly(new QsoCompletionLogger(this, event, 1));
            runQuietly(new RunnableAdapter(cb, 0));
            return;
        }
        // When we called them, the operator task gets the call and grid before bridge action 1
        // runs.
        CompletionEvent event = host.resumeAfter(
                CallDirection.WE_CALLED_THEM);
        cb.handleQsoHandoff(event.message, event.entry);
        runQuietly(new OperatorTaskRunnable(this, callSign, grid, 16));
        runQuietly(new RunnableAdapter(cb, 1));
    }

    /**
     * Builds the log entry for the current QSO target and, when it may be logged, hands it to the
     * decode queue for persistence.
     */
    public void completeQso(boolean texting) {
        ExchangeBuilder builder = settings;
        Activation active = ((ActivityBinding) callback.activity.controllers.activityBinding)
                .currentActivation();
        QsoSession machine = ((ActivityBinding) callback.activity.controllers.sessionBinding).bridge.activity.qsoSession;
        CallDirection direction;
        // The call direction is read under the session lock so it matches one consistent state.
        synchronized (machine) {
            direction = machine.qsoState.callDirection;
        }

        FtMode mode = ((ActivityBinding) callback.activity.controllers.sessionBinding).currentMode();
        long frequencyHz = callback.dialFrequencyHz();
        // The station side of the record as the manual log button builds it: band, own call, own grid.
        Band band = ((ClockHost) callback.activity.controllers.clockHost).currentBand();
        String myCall = callback.activity.settings.callsign();
        String myGrid = callback.activity.settings.grid();
        long startTime = ((ActivityBinding) callback.activity.controllers.sessionBinding).nowMillis();
        long endTime = Clock.realtime.getAsLong();
        // The courtesy 73 preference defaults to false when unset.
        boolean final73 = ((SharedPreferences) callback.activity.settingsStore.preferences)
                .getBoolean("activation_final_73", false);
        // The builder's QSO session is its settings; its session is the pending log queue.
        String rawCall = ((QsoSession) builder.settings).getCallSign();
        String callsign;
        // A null or whitespace-only call becomes empty and is handled as a missing callsign.
        if (rawCall == null) {
            callsign = "";
        } else {
            callsign = rawCall.trim();
        }
        QsoEntry entry;
        if (callsign.isEmpty()) {
            entry = new QsoEntry(true, false, false, "", direction, null, null);
        } else if (((QsoSession) builder.settings).canTransmit()
                && !((QsoSession) builder.settings).isCloseout()) {
            Activation sides = builder.resolveCached(active, callsign, mode);
            QsoSession target = (QsoSession) builder.settings;
            String targetCall = target.getCallSign();
            // Claim the completion latch once for the current target call.
            boolean claimed = false;
            // With a null or empty target call the latch is left alone and the completion is not
            // claimed.
            if (targetCall != null && !targetCall.isEmpty()) {
                synchronized (target) {
                    // A locked target is never claimed, so its completion is reported as a
                    // suppressed duplicate.
                    if (!target.locked) {
                        CompletionLatch latch = target.completionLatch;
                        synchronized (latch) {
                            String key = CompletionLatch.normalize(targetCall);
                            // The latch is claimed only when nobody has claimed it yet and the
                            // normalized call equals its expected call (an exchange restarted
                            // before its station was set takes this call). A second completion for
                            // the same target is therefore reported as a suppressed duplicate.
                            if (!key.isEmpty() && (latch.expectedCall.isEmpty() || key.equals(latch.expectedCall))
                                    && !latch.claimed) {
                                latch.expectedCall = key;
                                latch.claimed = true;
                                claimed = true;
                            }
                        }
                    }
                }
            }
            LogEntryOptions options;
            if (claimed) {
                if (direction.isTheyCalledUs()) {
                    target.rememberCaller(targetCall);
                }
                // A courtesy 73 needs texting plus either the final-73 preference or a
                // non-activation side; texting true, preference false and an activation gives
                // none.
                boolean courtesy = texting && (final73 || !sides.isActivation());
                // The captured sequence is what handleLogResult later compares with the session to
                // tell whether it has moved on.
                options = new LogEntryOptions(targetCall, direction, true, courtesy, target.getSequence());
            } else {
                // An unclaimed completion gets sequence -1 and is not accepted.
                options = new LogEntryOptions(targetCall, direction, false, false, -1L);
            }
            // An unaccepted entry has shouldLog false and ends below as a suppressed duplicate.
            if (!options.accepted) {
                entry = new QsoEntry(false, false, false, callsign, direction, null, options);
            } else {
                QsoRecord2 record = builder.buildExchange(
                        sides, mode, frequencyHz, band, myCall, myGrid, startTime, endTime);
                entry = new QsoEntry(false, true, false, options.callsign, options.direction, record, options);
            }
        } else {
            entry = new QsoEntry(false, false, true, callsign, direction, null, null);
        }
        // The checks run in order: missing callsign, then rejection, then duplicate; each logs its
        // reason and returns before any submission.
        if (entry.callsignMissing) {
            callback.logByKind(
                    "QSO completion could not log: target callsign missing");
            return;
        }
        final String qsoCallsign = entry.callsign;
        if (entry.rejected) {
            callback.logByKind(TextUtil.builderOf("QSO log rejected by completion boundary: call=", qsoCallsign, " phase=")
                    .append(qso.getState().name()).append(" closeoutRetry=").append(qso.isCloseout()).toString());
            return;
        }
        if (!entry.shouldLog) {
            callback.logByKind(TextUtil.builderOf("QSO completion duplicate suppressed: call=", qsoCallsign, " phase=")
                    .append(qso.getState().name()).toString());
            return;
        }
        // Side tasks run quietly before the write is queued, so their failures cannot block
        // logging.
        runQuietly(new OperatorTaskRunnable(
                this, qsoCallsign, entry, 15));
        runQuietly(new RadioTask(10, this, qsoCallsign));
        SpotRecord spot = null;
        // Spot data is best effort; on failure spot stays null and the QSO is still logged.
        try {
            QsoSession session = qso;
            FtMode modeForRemoteLog = ((ActivityBinding) callback.activity.controllers.sessionBinding).currentMode();
            spot = session.buildMessage(
                    ((ActivityBinding) callback.activity.controllers.sessionBinding).nowMillis(), modeForRemoteLog);
        } catch (RuntimeException | LinkageError ignored) {
            // Without spot data the QSO is still logged.
        }
        // The counter rises before the entry is handed to the queue.
        accepted.incrementAndGet();
        Objects.requireNonNull(handler);
        // The queue receives the claimed options, the built record, the session and the current
        // time, with one task and one result handler for the outcome.
        client.logCompleted(
                entry.options, entry.record, qso,
                new ActionDispatcher(9, handler),
                ((ActivityBinding) callback.activity.controllers.sessionBinding).nowMillis(),
                new QsoLogTask(this, entry, 1),
                new ResultHandler(this, entry, spot, 10));
    }

    public void logQso(QsoRecord2 record,
                       int action,
                       boolean dualAck,
                       boolean storeRecording) {
        // A null record or action 0 produces no report.
        if (record == null || action == 0) return;
        // Action 4 means a recent contact on this frequency blocked an automatic repeat.
        if (action == 4) {
            callback.logMessage("Recent " + record.callsign
                    + " contact exists on this frequency; automatic repeat skipped.");
            callback.logByKind("Automatic QSO cooldown suppressed repeat: call="
                    + record.callsign + " band=" + record.band()
                    + " mode=" + record.mode.label + " frequencyHz=" + record.frequencyHz);
            return;
        }
        // Action 3 means an activity rule found a duplicate; both references are logged for
        // diagnosis.
        if (action == 3) {
            callback.logByKind(new StringBuilder(record.activityKind.label)
                    .append(" duplicate suppressed by activity rule: call=").append(record.callsign)
                    .append(" band=").append(record.band())
                    .append(" mode=").append(record.mode.label)
                    .append(" myRef=").append(record.myActivityReference)
                    .append(" theirRef=").append(record.theirReference).toString());
            return;
        }
        // Action 2 without dual acknowledgement is an idempotent write; with dual acknowledgement
        // it falls through and is reported as committed.
        if (action == 2 && !dualAck) {
            callback.logByKind("QSO persistent log idempotent: call=" + record.callsign
                    + " mode=" + record.mode.label);
            return;
        }
        // Action 5 reports a failed persistent write to the user and the log.
        if (action == 5) {
            callback.logMessage("QSO not logged: persistent write failed for " + record.callsign);
            callback.logByKind("QSO persistent log failed: call=" + record.callsign
                    + " mode=" + record.mode.label);
            return;
        }
        // With dual acknowledgement the recent text is read and written back, the activation is
        // told of the new QSO, and a qso-logged event is emitted.
        if (dualAck) {
            MainActivityBridge bridge = callback;
            String recentText = ((ActivityBinding) bridge.activity.controllers.sessionBinding).recentText();
            ((ActivityBinding) bridge.activity.controllers.sessionBinding).setRecentText(recentText);
            // A worked entry is recorded only when the caller asked for it, under the session
            // lock.
            if (storeRecording) {
                QsoSession session = qso;
                synchronized (session) { session.services.recordWorked(record.endMillis, record.callsign); }
            }
            ((ActivityBinding) callback.activity.controllers.activityBinding).onQsoLogged();
            ((ActivityBinding) callback.activity.controllers.sessionBinding).bridge.activity.events.emit("qso-logged", false);
        }
        // Any other action code reaches here and is reported as a committed log.
        callback.logMessage("QSO logged: " + record.callsign + " "
                + record.mode.label + " " + record.band());
        MainActivityBridge bridge = callback;
        bridge.logByKind("QSO persistent log committed: call=" + record.callsign
                + " mode=" + record.mode.label
                + " qsoStartUtc=" + DateUtils.format(DateUtils.isoFormatter, record.startMillis)
                + " qsoTimeUtc=" + DateUtils.format(DateUtils.timeFormatter, record.startMillis)
                + " frequencyHz=" + record.frequencyHz
                + " sent=" + record.rstSent + " received=" + record.rstReceived);
    }
}
