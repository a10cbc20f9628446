package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.R;
import app.belleto.app.ViewFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each constructor gives the five slots different types, and each method casts them for one of
 * those layouts. A method called on an instance built by another constructor fails with
 * ClassCastException.
 */
public final class RadioOperatingController {
    public final Object first;
    public final Object second;
    public final Object third;
    public Object fourth;
    public Object fifth;
    // The panel's flag pair (FlagPair), swapped whole by FlagUpdateConsumer so readers see both
    // flags of one update together.
    public volatile Object listener;
    // The CW receive inputs of the receive loop's state: the rig state read by the CAT poll for
    // the mode (RigStateSource) and for the TX/RX direction, the receive-audio monitor holder and
    // the CW receiver.
    public volatile Object modeSource;
    public volatile Object directionSource;
    public volatile Object monitorHolder;
    public volatile Object cwReceiver;
    // As the activity's radio (MainActivity.radio): its receive-slot filter, paused while CW
    // receive takes over, and its CAT command dispatcher. Both stay null until a radio is
    // attached; their readers skip them then.
    public volatile RxSlotFilter slotFilter;
    public volatile CommandDispatcher commandDispatcher;
    // As the weather-overlay settings controller: the settings task runner (a TaskRunner) its
    // saves are submitted to; set when the runtime attaches.
    public volatile Object taskRunner;

    public RadioOperatingController(Activity activity, ThemeColors palette, SharedPreferences preferences,
            SessionHost lookupController, RuntimeServiceHub services) {
        fourth = services;
        fifth = new SettingsStore(preferences, 2, false);
        SpotStore store = new SpotStore(new SettingsStore(preferences, 4, false),
                new SettingsStore(preferences, 3, false), OperatorDataDatabase.getInstance(activity),
                new TaskFactory(11), new CloseResourceTask((MainActivity) activity, 0), services);
        first = store;
        SpotBinder binder = new SpotBinder(store,
                new ComponentLink(OperatorDataDatabase.getInstance(activity), lookupController),
                new ValueTriple(this, services, false));
        third = binder;
        second = new SpotPanel(activity, palette, store, services, new BinderCallback(binder, 0),
                new BinderCallback(binder, 1));
    }

    public static String failureMessage(Throwable e) {
        // A null, message-less or blank throwable yields the fixed text.
        if (e != null && e.getMessage() != null && !e.getMessage().trim().isEmpty()) {
            return e.getMessage().trim();
        }
        return "Unknown persistence failure.";
    }

    /** Parses a semicolon separated status report with MD, TQ, PC (tenths of a watt) and SW (hundredths) fields. */
    public static RadioOperatingController parseStatus(String report) {
        String mode = fieldValue(report, "MD");
        Boolean transmitQuery = flagValue(report, "TQ");
        String powerText = fieldValue(report, "PC");
        boolean empty = powerText.isEmpty();
        Double swr = null;
        Double power;
        if (!empty) {
            try {
                // PC is in tenths of a watt, so "PC050" gives 5.0 W. An unparsable or missing
                // value leaves power null.
                power = Integer.parseInt(powerText) / 10.0;
            } catch (NumberFormatException e) {
                power = null;
            }
        } else {
            power = null;
        }
        String swrText = fieldValue(report, "SW");
        if (!swrText.isEmpty()) {
            try {
                // SW is in hundredths, so "SW150" gives 1.5. An unparsable or missing value leaves
                // swr null.
                swr = Integer.parseInt(swrText) / 100.0;
            } catch (NumberFormatException e) {}
        }
        return new RadioOperatingController(mode, transmitQuery, power, swr, report);
    }

    public static void refreshAge(View view, SpotRowHolder holder) {
        DecodedMessage message = holder.message;
        if (message != null) {
            TextView ageView = holder.ageView;
            if (ageView != null) {
                ageView.setText(formatAge(message.timestamp));
            }
        }
    }

    public static void applyTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                applyTextColor(group.getChildAt(index), color);
            }
        }
    }

    /**
     * Future timestamps show "0s", and each unit is truncated. Example: 3,725,000 ms gives 3,725
     * s, which is 62 minutes, shown as "1h".
     */
    public static String formatAge(long timestamp) {
        long seconds = Math.max(0L, Clocks.CLOCK.getAsLong() - timestamp) / 1000L;
        if (seconds < 60L) {
            return seconds + "s";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m";
        }
        return minutes / 60L + "h";
    }

    /**
     * Hidden messages and AP messages are dropped. AP messages are kept only in AUTOMATIC mode
     * with autoReply on, and only for base calls heard from a single sender.
     */
    public static DecodeBatch filterMessages(DecodeBatch batch, ApDecodeMode mode, boolean autoReply) {
        List messages = batch.messages;
        HashMap senders = new HashMap<>();
        HashSet conflicting = new HashSet<>();
        // base calls heard from more than one sender cannot be answered automatically
        for (DecodedMessage message : (List<DecodedMessage>) messages) {
            String callsign = message.callsign;
            String sender = message.senderKey;
            String base = BelletoUtils.pickBaseCallsign(callsign);
            String previous = (String) senders.putIfAbsent(base, sender);
            if (previous != null && !previous.equals(sender)) {
                conflicting.add(base);
            }
        }
        ArrayList kept = new ArrayList<>();
        for (DecodedMessage message : (List<DecodedMessage>) messages) {
            FrameKind category = message.category;
            FrameKind apPolicy = FrameKind.AP_POLICY;
            FrameKind ap = FrameKind.AP;
            boolean isAp = category == ap || category == apPolicy;
            if (!message.isHidden() && !isAp || mode == ApDecodeMode.AUTOMATIC && autoReply && isAp
                    && !conflicting.contains(BelletoUtils.pickBaseCallsign(message.callsign))) {
                FrameKind current = message.category;
                // AP messages are passed on as copies relabelled AP_POLICY, with the received
                // message kept in copy.original.
                if (current == ap) {
                    DecodedMessage copy = new DecodedMessage(message.id, message.timestamp, message.snr,
                            message.deltaTime, message.audioFrequency, message.senderKey, message.text, message.mode,
                            message.callsign, message.band, message.locator, message.region, apPolicy, message.slot,
                            message.priority, message.flags, message.source);
                    copy.original = message;
                    message = copy;
                }
                kept.add(message);
            }
        }
        return new DecodeBatch(batch.sequence, batch.startedAt, batch.frequency, kept, batch.origin);
    }

    /**
     * Checks run in this order: ambiguous base call, mode support, mode match, slot. A null slot
     * always yields SLOT_MISMATCH.
     */
    public static FoxEvaluation evaluateCaller(String callsign, StationEntry current, StationEntry caller,
            TimeSlot slot, HashSet ambiguous) {
        if (!ambiguous.contains(BelletoUtils.pickBaseCallsign(current.callsign))
                && !ambiguous.contains(BelletoUtils.pickBaseCallsign(caller.callsign))) {
            FtMode mode = current.mode;
            if (mode != FtMode.FT8 && mode != FtMode.FT4 && mode != FtMode.FT2) {
                return new FoxEvaluation(callsign, FoxVerdict.UNSUPPORTED_MODE, caller);
            }
            if (mode != caller.mode) {
                return new FoxEvaluation(callsign, FoxVerdict.MODE_MISMATCH, caller);
            }
            if (slot != null && caller.slot == slot) {
                ValueTriple resolved = CompoundCall.resolve(caller, callsign);
                CompoundCall compound = (CompoundCall) resolved.second;
                return new FoxEvaluation(compound != null ? compound.displayCall() : callsign,
                        (FoxVerdict) resolved.third, caller);
            }
            return new FoxEvaluation(callsign, FoxVerdict.SLOT_MISMATCH, caller);
        }
        return new FoxEvaluation(callsign, FoxVerdict.AMBIGUOUS_BASE_CALL, caller);
    }

    public static void zipFile(ZipOutputStream stream, String entryName, File file) throws IOException {
        stream.putNextEntry(new ZipEntry(entryName));
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            while (true) {
                int read = input.read(buffer);
                // A read of 0 writes nothing; only -1 ends the copy.
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    stream.write(buffer, 0, read);
                }
            }
        }
        stream.closeEntry();
    }

    public static void zipText(ZipOutputStream stream, String entryName, String text) throws IOException {
        stream.putNextEntry(new ZipEntry(entryName));
        // A null text becomes an empty entry.
        stream.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        stream.closeEntry();
    }

    /** Returns the value of the first ';'-terminated field starting with the given prefix, or "". */
    /** A 1/0 status field as a flag: "1" is true, "0" false, anything else (or no field) null. */
    public static Boolean flagValue(String report, String prefix) {
        String value = fieldValue(report, prefix);
        if (value.equals("1")) {
            return Boolean.TRUE;
        }
        return value.equals("0") ? Boolean.FALSE : null;
    }

    public static String fieldValue(String report, String prefix) {
        int end;
        for (int start = 0; start < report.length(); start = end + 1) {
            end = report.indexOf(59, start);
            if (end < 0) {
                break;
            }
            String field = report.substring(start, end).trim();
            if (field.startsWith(prefix)) {
                return field.substring(prefix.length()).trim();
            }
        }
        return "";
    }

    public static int scaleDown(int value) {
        // Takes 75% rounded, never below 1. Examples: 3 gives 2, 4 gives 3, 5 gives 4, and 0 or
        // negative gives 1.
        return Math.max(1, Math.round(Math.max(0, value) * 0.75F));
    }

    /**
     * Narrow layouts: compact gives 72, width under 400 gives 40, otherwise 48. Wide layouts:
     * under 520 gives 48, under 840 gives 80 or 104, above that 128 or 132.
     */
    public int columnWidth(int width, boolean compact) {
        // The decode list's row controller holds its screen state in fourth, as its rows read it.
        if (!((ScreenState) fourth).isLargeScreen()) {
            if (compact) {
                return 72;
            }
            if (width < 400) {
                return 40;
            }
        } else if (width >= 520) {
            if (width < 840) {
                if (compact) {
                    return 80;
                }
                return 104;
            }
            if (compact) {
                return 128;
            }
            return 132;
        }
        return 48;
    }

    /**
     * Whether the QSO host's selector (second) already has this message as its scheduled
     * selection, answering the station that called us in a routine slot: accepting it again would
     * change nothing, so the station list refuses it.
     */
    public boolean isHandled(CqMessage message) {
        return ((QsoSelector) second).isAlreadyActive(message, CallDirection.THEY_CALLED_US, false,
                TimeSlotMode.ROUTINE);
    }

    public boolean releaseForReview(StationEntry station) {
        CallerQueue queue = (CallerQueue) this.first;
        FtMode mode = station.mode;
        if (queue.suspendForReview(((SessionHost) ((ContextPair) fourth).value).ownCallsign(), mode, station) == null) {
            return false;
        }
        ((MessageSink) fifth).write("Hunter left " + station.callsign + " for operator review of its suspended exchange.");
        return true;
    }

    /**
     * Never throws runtime errors. A failed post is logged, and a failing log is ignored as well.
     */
    public void notifyLogged(QsoResult result) {
        SessionHost host = (SessionHost) this.third;
        if (result != null && result.isLogged()) {
            try {
                QsoRecord2 record = result.record;
                MainActivity activity = host.activity;
                activity.mainHandler.post(new SwitchTask(13, activity, record));
                return;
            } catch (RuntimeException | LinkageError e) {
                try {
                    host.log("QSO integration notification failed: ".concat(e.getClass().getSimpleName()));
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    return;
                }
            }
        }
    }

    /**
     * The durable-log form of notifyLogged: only a successful write counts as logged, and like it
     * this never throws runtime errors.
     */
    public void notifyQsoIntegration(WriteResult result) {
        notifyLogged(result == null ? null
                : new QsoResult(result.resultCode, result.qso, result.note, result.isSuccess()));
    }

    /**
     * The refresh runs once right away, so the subscriber sees the current spots before any table
     * change.
     */
    public Subscription observeSpots(Runnable runnable) {
        AtomicBoolean active = new AtomicBoolean(true);
        RefreshTask refresh = new RefreshTask(this, active, runnable, 0);
        SpotStore store = (SpotStore) this.first;
        AtomicBoolean observing = new AtomicBoolean(true);
        TableObserver observer = new TableObserver(new String[0], observing, refresh);
        store.database.getInvalidationTracker().addObserver(observer);
        ObserverRemoval removal = new ObserverRemoval(store, observing, observer, 0);
        refresh.run();
        return new Subscription(0, active, removal);
    }

    public ContactDraft buildContact(DecodedMessage message, SpotInfo spot, long time) {
        // The station lookup link the spot binder was built with (its target the session host).
        ComponentLink link = ((SpotBinder) third).link;
        String locator;
        if (message == null) {
            locator = "";
        } else {
            locator = message.locator;
        }
        // A blank or missing locator on the message falls back to the spot's locator when a spot
        // is given.
        return Records.fromMessage(message,
                (locator == null || locator.trim().isEmpty()) && spot != null ? spot.locator : locator,
                ((SessionHost) link.target).stationGrid(),
                ((RuntimeServiceHub) ((SessionHost) link.target).activity.controllers.runtimeHub).currentProfile(), spot,
                time);
    }

    /**
     * Records a persistence request and schedules at most one flush. Null schedulers and revisions
     * of zero or below are ignored. States 3 and 4 reject new requests.
     */
    public void requestPersist(long revision) {
        PersistenceScheduler scheduler = (PersistenceScheduler) fourth;
        if (scheduler != null && revision > 0L) {
            long generation;
            synchronized (scheduler) {
                int state = scheduler.state;
                if (state == 3 || state == 4) {
                    throw new RejectedExecutionException("Operating state persistence is sealed.");
                }
                // Requests are merged by keeping the highest revision, so 5 followed by 3 leaves
                // 5.
                scheduler.latestRequest = Math.max(scheduler.latestRequest, revision);
                scheduler.pendingRequest = Math.max(scheduler.pendingRequest, revision);
                // In state 2 the revision is recorded but no flush is scheduled here.
                if (scheduler.state == 2) {
                    return;
                }
                if (scheduler.scheduled) {
                    return;
                }
                scheduler.scheduled = true;
                // The generation is read under the lock, but the flush is scheduled outside it.
                // persist() advances the generation, so the value passed identifies which schedule
                // this was.
                generation = scheduler.generation;
            }
            scheduler.scheduleFlush(generation);
            return;
        }
    }

    /**
     * A null pending contact, or a queueing failure, reaches the callback as a failure result. The
     * finally block delivers it even if logging throws.
     */
    public void recoverPending(Descriptor pending, RecoveryCallback callback) {
        if (pending == null) {
            callback.accept(ConfirmationTag.unconfirmed("pending contact missing"));
            return;
        }
        OperatorTaskRunnable task = new OperatorTaskRunnable(this, pending, callback, 3);
        try {
            // The operating persistence (its first is the logbook) writes on the log store's
            // worker, the persistence lifecycle's.
            WorkerThread worker = ((LogStore) ((SessionHost) third).activity.radioController.first).worker;
            // already on the store's worker thread: run inline instead of queueing behind ourselves
            if (Thread.currentThread() == worker.thread) {
                task.run();
                return;
            }
            worker.executor.execute(task);
            return;
        } catch (RuntimeException | LinkageError e) {
            try {
                ((SessionHost) this.third).log("Pending QSO recovery queue failed: " + e.getMessage());
            } catch (RuntimeException | LinkageError ignored) {
            } finally {
                callback.accept(ConfirmationTag.unconfirmed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
        }
    }

    /**
     * Plays one transmission between releasing and restoring receive. The permit (SlotWindow) and
     * the still-open part of its window (RxSlotInfo, from permit.slotFor) are corrected UTC times;
     * each is rebased onto the app clock by the scheduler's clock offset (corrected minus local).
     * Example: window start 10,500, offset 200 gives playback at 10,300 on the app clock. A
     * window that opens after the permit's start skips the waveform's late part, so the audio stays
     * aligned with its slot. After receive is released the key step (the CQ task, or the QSO
     * transmitter's audio callback) keys the radio; the audio then plays through the PCM tap. Both
     * permit and window must be non-null; only a null permit gets the explicit failure. The
     * outcome's three slots are the playback result, the note from releasing receive and the
     * status read after playback, as both callers read them.
     */
    public ExchangeBuilder captureReceiveAudio(AudioDeviceInfo device, short[] samples, SlotWindow permit, RxSlotInfo window,
            RadioBaseTaskRunner keyStep, StatusCheck stopCheck, ShortBufferConsumer tap, StatusCheck cancel,
            RxControl rxControl, Runnable afterPlayback, StatusProbe statusProbe, RfPowerAdjuster trace) throws IOException {
        ValueHolder context = (ValueHolder) this.third;
        if (permit != null) {
            // The context holds the clock service; its offset is corrected UTC minus the wall clock.
            ClockService clock = (ClockService) context.value;
            long offset = clock.offsetMs();
            long playbackStart = window.startTime - offset;
            // The deadline allows 400 ms past the window's end. Example: start 10,000, length
            // 12,640, offset 200 gives 22,840.
            long playbackDeadline = window.startTime + window.slotLength + 400L - offset;
            trace.logStage("rx-release-request", "");
            String releaseNote;
            PlaybackResult result;
            String statusNote;
            try {
                try {
                    releaseNote = rxControl.release();
                    trace.logStage("rx-released", releaseNote);
                    ValueHolder gainContext = (ValueHolder) fourth;
                    long offsetSamples = Math.max(0L, window.startTime - permit.start) * Runtimes.SAMPLE_RATE / 1000L;
                    long cutoffOffset = clock.offsetMs();
                    // Playback stops at whichever comes first: the window deadline or the permit's
                    // end, after which nothing may stay keyed.
                    long cutoff = Math.min(playbackDeadline, permit.deadline - cutoffOffset);
                    long keyOffset = clock.offsetMs();
                    // The latest moment the transmission may begin.
                    long keyDeadline = permit.latest - keyOffset;
                    // The PTT margin the permit allows before the audio is also what the tail may
                    // run after it.
                    long tailMillis = permit.pttMarginMs;
                    // The keying step re-checks the window and offset under the TX lock and keys
                    // the radio. A change found there keys nothing and plays nothing: the result
                    // has no signal frames, and the caller re-arms from the changed selection.
                    boolean keyed;
                    try {
                        trace.logStage("keyed", Objects.toString(keyStep.run(), ""));
                        keyed = true;
                    } catch (TxWindowChangedException | TxOffsetChangedException e) {
                        trace.logStage("key-refused", e.getMessage());
                        keyed = false;
                    } catch (InterruptedException e) {
                        // A stopped run's key step cancels with this; the thread's flag stays clear,
                        // since it would cancel the CAT return to RX below and leave the radio reserved.
                        throw new InterruptedIOException("TX interrupted before PTT");
                    }
                    if (!keyed) {
                        result = new PlaybackResult(0, 0, "", true);
                    } else {
                        // The first written audio is marked once in the trace; every early stop is
                        // traced with its reason.
                        AtomicBoolean audioTraced = new AtomicBoolean();
                        LongConsumer progress = written -> {
                            if (written > 0L && audioTraced.compareAndSet(false, true)) {
                                trace.logStage("audio-started", "frames=" + written);
                            }
                        };
                        StopListener stopGuard = reason -> trace.logStage("playback-stopped", reason);
                        // The cancel check (the QSO transmission's, none on the CQ path) stops the
                        // playback as the stop check does.
                        StatusCheck stopOrCancel = cancel == null ? stopCheck
                                : () -> (stopCheck != null && stopCheck.isActive()) || cancel.isActive();
                        // Gain is clamped to 0..1, so a supplier returning 1.3 plays at 1.0 and one
                        // returning -0.2 plays silent. The tap hears every chunk as it is written.
                        result = Runtimes.playSamples(device, samples,
                                Math.max(0.0, Math.min(1.0, ((DoubleSupplier) gainContext.value).getAsDouble())),
                                offsetSamples, playbackStart, cutoff, keyDeadline, tailMillis, 150L, progress, tap,
                                stopOrCancel, stopGuard, null);
                    }
                    trace.logStage("playback-returned", "samples=" + result.sampleCount);
                } catch (Exception | LinkageError e) {
                    trace.logStage("playback-failed", e.toString());
                    // The failure is marked in the trace and rethrown unchanged; receive is still
                    // restored below.
                    throw e;
                }
            } finally {
                // receive must be restored whatever happened during playback
                try {
                    // The finally blocks are nested so each step runs even if the one before
                    // throws: afterPlayback, then the status read, then rxControl.restore() last.
                    afterPlayback.run();
                } finally {
                    try {
                        statusNote = statusProbe.read();
                    } finally {
                        rxControl.restore();
                        trace.logStage("rx-restored", "");
                    }
                }
            }
            // Null notes become empty strings, so callers never see null in either note.
            return new ExchangeBuilder(result, releaseNote == null ? "" : releaseNote,
                    statusNote != null ? statusNote : "");
        }
        Checks.fail("TX permit and playback window are required.");
        return null;
    }

    /**
     * Gives one verdict per caller, keyed by callsign; a repeated callsign keeps its last verdict.
     * firstCompound stays "" when no caller is COMPOUND.
     */
    public FoxVerdicts foxVerdicts(String callsign, String currentCall, TimeSlot slot) {
        CallerQueue queue = (CallerQueue) this.second;
        StationEntry current = queue.stationFor(currentCall);
        List callers = queue.callersFor(currentCall);
        HashSet ambiguous = ambiguousBaseCalls();
        LinkedHashMap verdicts = new LinkedHashMap<>();
        boolean enabled = ((FeatureFlag) first).getAsBoolean();
        String firstCompound = "";
        for (StationEntry caller : (List<StationEntry>) callers) {
            FoxVerdict verdict;
            if (!enabled) {
                verdict = FoxVerdict.DISABLED;
            } else if (current == null) {
                verdict = FoxVerdict.NO_CURRENT_STATION;
            } else {
                verdict = evaluateCaller(callsign, current, caller, slot, ambiguous).verdict;
            }
            verdicts.put(caller.callsign, verdict);
            if (firstCompound.isEmpty() && verdict == FoxVerdict.COMPOUND) {
                firstCompound = caller.callsign;
            }
        }
        int size = verdicts.size();
        // The returned map is an unmodifiable copy, so the queue order of the LinkedHashMap is not
        // kept.
        HashMap copy = new HashMap<>(size);
        for (Map.Entry entry : (Set<Map.Entry>) verdicts.entrySet()) {
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);
            copy.put(key, value);
        }
        Map frozen = Collections.unmodifiableMap(copy);
        return new FoxVerdicts(firstCompound, frozen);
    }

    /**
     * fifth is updated on every call. The consumer and UI bridge are told only when the signature
     * differs from the last one.
     */
    public String publishEvaluation(FoxEvaluation evaluation, String callsign, String currentCall, TimeSlot slot,
            long generation, Consumer consumer) {
        StationEntry caller = evaluation.caller;
        String nextCall = evaluation.callsign;
        FoxVerdict verdict = evaluation.verdict;
        FoxVerdict compound = FoxVerdict.COMPOUND;
        this.fifth = verdict == compound ? (CompoundCall) CompoundCall.resolve(caller, callsign).second : null;
        String signature = new StringBuilder().append(generation).append("|").append(callsign).append("|")
                .append(currentCall).append("|").append(slot).append("|").append(verdict).append("|")
                .append(caller == null ? "" : caller.callsign + "|" + caller.frequency + "|" + caller.snr + "|" + caller.queuedAt
                        + "|" + caller.mode + "|" + caller.slot).append("|").append(nextCall).toString();
        // only report when something about the evaluation changed
        if (!signature.equals((String) fourth)) {
            // The signature is stored before notifying, so a failing consumer is not retried for
            // the same evaluation.
            fourth = signature;
            try {
                consumer.accept(evaluation);
            } catch (RuntimeException | LinkageError e) {}
            try {
                MainActivityBridge bridge = (MainActivityBridge) this.third;
                String line = new StringBuilder("FOX_EVALUATION|generation=").append(generation).append(" current=")
                        .append(currentCall).append(" next=").append(caller == null ? "none" : caller.callsign)
                        .append(" eligible=").append(verdict == compound).append(" reason=").append(verdict).toString();
                MainActivity activity = bridge.activity;
                activity.mainHandler.post(new ActivityMessageTask(activity, line, 2));
            } catch (RuntimeException | LinkageError e) {}
        }
        return nextCall;
    }

    /**
     * Returns false only when the arbiter holds another lease. A lease already dropped with what
     * waited to transmit (a cancel before PTT clears the queued window) still gives its radio
     * reservation back. After a release the method returns true even if the return to RX fails.
     */
    public boolean releaseLease(ReleaseToken lease) {
        RadioOperatingController radio = (RadioOperatingController) this.second;
        if (!((TxCoordinator) radio.first).cancel(lease) && ((TxCoordinator) radio.first).currentReservationEnd() >= 0L) {
            return false;
        }
        // Returns to RX only when nothing is transmitting and the radio is still just reserved.
        if (!((TxCoordinator) radio.first).transmitting && ((RadioState) radio.second).phase() == ConnectionState.TX_RESERVED) {
            try {
                ((RadioState) radio.second).returnToRx(new ReleaseTask(2, radio));
            } catch (Exception | LinkageError e) {
                ((RadioState) radio.second).setKeyed(false);
                ((RadioLog) radio.third).log("TX release recovery failed: " + e);
            }
        }
        return true;
    }

    /**
     * RETAINED is reported when there is nothing to clean up and when queueing fails.
     */
    public void cleanupPending(Descriptor pending, Consumer consumer) {
        RetentionResult retained = RetentionResult.RETAINED;
        if (pending == null) {
            consumer.accept(retained);
            return;
        }
        try {
            ((LogStore) first).enqueue(new OperatorTaskRunnable(this, pending, consumer, 2));
            return;
        } catch (RuntimeException | LinkageError e) {
            try {
                ((SessionHost) third).log("Pending QSO recovery cleanup queue failed: " + e.getMessage());
            } finally {
                consumer.accept(retained);
            }
            return;
        }
    }

    public void repairActivityLog() {
        ArrayList copies = new ArrayList<>(((ActivityLogCopies) second).pending());
        if (!copies.isEmpty()) {
            try {
                LogStore store = (LogStore) this.first;
                int repaired;
                // A store that failed to close reports zero repairs, and nothing is logged.
                if (store.closeFailure != null) {
                    repaired = 0;
                } else {
                    WorkerThread worker = store.worker;
                    // The copies are written back into their activity logs as CallableTask kind 1
                    // does for the log store, which counts the entries that changed a log.
                    repaired = (Integer) worker.call(new CallableTask(1, (LogbookStore) store.database, copies));
                }
                if (repaired > 0) {
                    log("QSO activity log recovery: repairedCopies=" + repaired);
                    return;
                }
            } catch (Exception e) {
                log("QSO activity log recovery failed: " + e.getMessage());
                return;
            }
        }
    }

    public void reportBackupFailure(String stage, String message, Throwable e) {
        LogbookRepository panel = (LogbookRepository) this.third;
        panel.trace(new StringBuilder("LOTW|event=BACKUP_").append(stage).append("_FAILED|error=").append(e.getClass().getSimpleName()).toString());
        panel.runOnUi(new SwitchTask(6, this, message));
    }

    public void trace(String message) {
        try {
            ((SessionHost) third).log(message);
        } catch (RuntimeException | LinkageError e) {}
    }

    /**
     * The lease is returned even if the acquisition listener throws.
     */
    public ReleaseToken acquireLease(Owner2 purpose, SlotWindow permit) {
        TxCoordinator arbiter = (TxCoordinator) this.first;
        ReleaseToken lease = arbiter.reserve(purpose, permit.start, permit.end);
        try {
            arbiter.limiter.recordLease(purpose, permit, lease);
        } catch (RuntimeException | LinkageError e) {}
        return lease;
    }

    /**
     * Moves the radio back to RX. The state passes through RECOVERING before the CAT command, and
     * becomes RX only after verifyRxState returns.
     */
    public String returnToRx(RuntimeServiceHub cat, String operation) throws IOException {
        RadioOperatingController radio = (RadioOperatingController) this.second;
        RecoveryWatch watch = (RecoveryWatch) radio.fourth;
        boolean tracking = watch != null && watch.isActive();
        ((RadioState) radio.second).transition(ConnectionState.RECOVERING, operation.concat(" complete"));
        // The keyed part is over (startTx marked it on the coordinator); a CQ has no QSO finish to clear it.
        ((TxCoordinator) radio.first).transmitting = false;
        long now = ((LongSupplier) radio.fifth).getAsLong();
        if (tracking) {
            RecoveryWatch active = (RecoveryWatch) radio.fourth;
            synchronized (active) {
                // A watch in phase 2 (set by startTx) is advanced to 3 while waiting for the
                // radio. Any other phase is left as it is.
                if (active.phase == 2) {
                    active.phase = 3;
                }
            }
            ((RadioLog) radio.third).log("RX_RECOVERY|event=WAITING_FOR_RADIO_RX|at=" + now);
        }
        String reply;
        try {
            reply = ((RadioControl2) cat.target).verifyRxState();
        } catch (Exception | LinkageError e) {
            ((RadioState) radio.second).setKeyed(false);
            try {
                ((RadioState) radio.second).transition(ConnectionState.DISCONNECTED, operation.concat(" CAT return-to-RX failed"));
            } catch (Exception suppressed) {
                e.addSuppressed(suppressed);
            }
            if (tracking) {
                ((RecoveryWatch) radio.fourth).degrade(new StringBuilder().append(operation).append(" CAT return-to-RX failed: ").append(e.getMessage()).toString());
                ((RadioLog) radio.third).log("RX_RECOVERY|event=DEGRADED|reason=CAT_RX_FAILED");
            }
            throw e;
        }
        ((RadioState) radio.second).transition(ConnectionState.RX, operation.concat(" returned to RX"));
        if (tracking) {
            RecoveryWatch active = (RecoveryWatch) radio.fourth;
            long confirmedAt = ((LongSupplier) radio.fifth).getAsLong();
            synchronized (active) {
                active.confirmedAt = confirmedAt;
                active.phase = 4;
                // -1 marks an unknown time (startTx resets both to -1). resumeAt is set only when
                // both times are known. Example: confirmed 5,000, txEnded 4,800, settle 300 gives
                // 5,300.
                if (confirmedAt >= 0L) {
                    long txEndedAt = active.txEndedAt;
                    if (txEndedAt >= 0L) {
                        active.resumeAt = Math.max(confirmedAt, txEndedAt) + active.settleMillis;
                    }
                }
            }
            ((RadioLog) radio.third).log("RX_RECOVERY|event=RADIO_RX_CONFIRMED|at=" + ((LongSupplier) radio.fifth).getAsLong());
        }
        ((RadioLog) radio.third).log("Radio RX verified; operation='" + operation + "'");
        return reply;
    }

    public void putValue(Object value, String key) {
        ((LinkedHashMap) first).put(key, value);
        // The value is stored first, then the observer in third and the one in fourth are each
        // told.
        ValueObserver observer = (ValueObserver) ((LinkedHashMap) this.third).get(key);
        if (observer != null) {
            observer.update(value);
        }
        ValueObserver secondObserver = (ValueObserver) ((LinkedHashMap) fourth).get(key);
        if (secondObserver != null) {
            secondObserver.update(value);
        }
    }

    public TextView addCell(LinearLayout layout, String text, int widthDp, float weight, boolean header) {
        TextView view = createLabel(text);
        ScreenState metrics = (ScreenState) fourth;
        view.setTextSize(header ? metrics.isLargeScreen() ? 14.0F : 13.0F : metrics.isLargeScreen() ? 14 : 12);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(header ? Typeface.DEFAULT_BOLD : Typeface.MONOSPACE);
        ThemeColors palette = (ThemeColors) this.second;
        view.setTextColor(header ? palette.emphasisColor : palette.textColor);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(scaleDown(3)), 0, dp(scaleDown(3)), 0);
        // A widthDp of 0 makes a zero-width cell whose space comes from the weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthDp != 0 ? dp(widthDp) : 0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(view, params);
        return view;
    }

    public void showCallsignDialog(int titleRes, int messageRes, int cancelRes, DialogResult result,
            SwitchTask onCancel) {
        ViewFactory factory = ((OnboardingHost) fourth).factory;
        Context context = (Activity) this.first;
        // Returns early while a dialog is already showing, so dialogs never stack.
        Dialog shown = (AlertDialog) this.fifth;
        if (shown != null && shown.isShowing()) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 18 dp, halved at the top and a third at the bottom. Example: at density 2.0
        // this gives 36, 18 and 12 px.
        int padding = Math.round(context.getResources().getDisplayMetrics().density * 18.0F);
        int halfPadding = padding / 2;
        layout.setPadding(padding, halfPadding, padding, padding / 3);
        TextView message = factory.label(context.getString(messageRes));
        message.setTextSize(15.0F);
        message.setPadding(0, 0, 0, halfPadding);
        layout.addView(message);
        EditText text = new EditText(context);
        text.setSingleLine(true);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        text.setHint(R.string.callsign_example);
        text.setText(((SettingsStore) second).readString());
        text.setSelection(text.getText().length());
        new InputFormatter().apply(text);
        layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AtomicBoolean saved = new AtomicBoolean();
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(titleRes).setView(layout)
                .setPositiveButton(R.string.save, null).setNegativeButton(cancelRes, null).create();
        this.fifth = dialog;
        dialog.setOnShowListener(new SaveClickBinder(this, dialog, text, saved, 3));
        dialog.setOnDismissListener(new DismissHandler(this, dialog, saved, result, onCancel));
        dialog.show();
    }

    public ImageView addIcon(LinearLayout layout, int iconRes, String description, int size, int tint) {
        ImageView view = new ImageView((Activity) first);
        view.setImageResource(iconRes);
        view.setImageTintList(ColorStateList.valueOf(tint));
        view.setContentDescription(description);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd(dp(2));
        layout.addView(view, params);
        return view;
    }

    public String describe() {
        StringBuilder builder = new StringBuilder("MD");
        String mode = (String) this.first;
        StringBuilder withMode = builder.append(mode.isEmpty() ? "?" : mode).append(", ");
        Boolean transmitQuery = (Boolean) this.second;
        // A null TQ prints "TQ?". A null or non-finite power or SWR prints "?".
        StringBuilder withQuery = withMode.append(transmitQuery == null ? "TQ?" : transmitQuery.booleanValue() ? "TQ1" : "TQ0").append(", PWR ");
        Double power = (Double) this.third;
        StringBuilder withPower = withQuery.append(power != null && Double.isFinite(power.doubleValue())
                ? String.format(Locale.US, "%.2f%s", power, " W") : "?").append(", SWR ");
        Double swr = (Double) fourth;
        return withPower.append(swr != null && Double.isFinite(swr.doubleValue())
                ? String.format(Locale.US, "%.2f%s", swr, "") : "?").toString();
    }

    /**
     * A parsed QMX status showing the native Tune carrier up: an empty, "3" or "8" mode code, TQ1,
     * a finite power of at least 0.1 W and a finite SWR of at least 1.0 (the rule QmxTuneSession
     * applies to its telemetry).
     */
    public boolean isHighPowerDigitalMode() {
        String mode = (String) this.first;
        Double power = (Double) this.third;
        Double swr = (Double) fourth;
        return (mode.isEmpty() || "3".equals(mode) || "8".equals(mode))
                && Boolean.TRUE.equals((Boolean) this.second)
                && power != null && Double.isFinite(power) && power >= 0.1
                && swr != null && Double.isFinite(swr) && swr >= 1.0;
    }

    /** Base calls shared by differently written callsigns in the queue. */
    public HashSet ambiguousBaseCalls() {
        HashMap firstSeen = new HashMap<>();
        HashSet ambiguous = new HashSet<>();
        CallerQueue queue = (CallerQueue) this.second;
        ArrayList stations;
        synchronized (queue) {
            stations = new ArrayList<>(queue.stations.values());
            // Earliest queued first, so the first spelling seen of a base call is the one kept.
            stations.sort(Comparator.comparingLong(station -> ((StationEntry) station).queuedAt));
        }
        for (Object entry : stations) {
            StationEntry station = (StationEntry) entry;
            String base = BelletoUtils.pickBaseCallsign(station.callsign);
            String previous = (String) firstSeen.putIfAbsent(base, station.callsign);
            if (previous != null && !previous.equals(station.callsign)) {
                ambiguous.add(base);
            }
        }
        return ambiguous;
    }

    public boolean isValid() {
        String name = (String) this.first;
        // The name must pass the callsign check and be at most 128 characters, and the key must
        // pass isValidKey.
        return Callsigns.isValidCallsign(name) && name.length() <= 128 && Util.isValidKey((String) second);
    }

    /**
     * The snapshot is taken on the calling thread. A failure is shown as an alert only when
     * interactive.
     */
    public void backupSession(String reason, boolean interactive) {
        SessionHost host = (SessionHost) this.third;
        ConfigSnapshot snapshot;
        try {
            snapshot = host.snapshotSession();
        } catch (Exception | LinkageError e) {
            log("Session backup snapshot failed: " + failureMessage(e));
            if (interactive) {
                host.showAlert("Session backup snapshot failed: " + failureMessage(e));
            }
            return;
        }
        enqueue(new TaskRunnable2(this, snapshot, reason, interactive, 3), new BackupFailureHandler(this, interactive, 0));
    }

    public LinearLayout createRow(String title, boolean compact) {
        ThemeColors palette = (ThemeColors) this.second;
        Activity activity = (Activity) this.first;
        LinearLayout layout;
        if (title.isEmpty()) {
            layout = new LinearLayout(activity);
        } else {
            // A row with a window label carries its E/O badge (MultiViewAdapter reads it back).
            layout = new ModeBadgeView(activity, palette, title);
        }
        int vertical = 0;
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        if (compact) {
            // Vertical padding applies only to compact rows: scaleDown(3) is 2 dp.
            vertical = scaleDown(compact ? 3 : 5);
        }
        layout.setPadding(dp(scaleDown(4)), dp(vertical), dp(scaleDown(4)), dp(vertical));
        layout.setBackgroundColor(palette.backgroundColor);
        return layout;
    }

    /**
     * The gate is checked before the lease. Transmit is refused unless the arbiter's ledger holds
     * this lease.
     */
    public String startTx(RuntimeServiceHub cat, ReleaseToken lease, SlotWindow permit, String operation,
            BooleanSupplier stillWanted) throws IOException {
        TxGate gate = new TxGate(this, stillWanted, lease, permit, 7);
        gate.check();
        RadioOperatingController radio = (RadioOperatingController) this.second;
        if (((TxCoordinator) radio.first).holds(lease)) {
            long startedNanos = System.nanoTime();
            String reply = ((RadioControl2) cat.target).transmit(gate);
            ((RadioState) radio.second).transition(ConnectionState.TX_ACTIVE, operation);
            ((TxCoordinator) radio.first).transmitting = true;
            long now = ((LongSupplier) radio.fifth).getAsLong();
            RecoveryWatch watch = (RecoveryWatch) radio.fourth;
            if (watch != null) {
                // Resets the recovery watch for a new transmission. Times of -1 mean not yet
                // known, and phase 2 is what returnToRx advances to 3.
                synchronized (watch) {
                    watch.txCount += 1L;
                    watch.txStartedAt = now;
                    watch.confirmedAt = -1L;
                    watch.txEndedAt = -1L;
                    watch.resumeAt = -1L;
                    watch.note = "";
                    watch.phase = 2;
                }
            }
            ((RadioLog) radio.third).log("RX_RECOVERY|event=TX_STARTED|at=" + now);
            // The elapsed time is truncated to whole milliseconds. Example: 2,750,000 ns gives 2
            // ms.
            String summary = "Radio TX: state verified in " + (System.nanoTime() - startedNanos) / 1000000L + "ms";
            ((RadioLog) radio.third).log(new StringBuilder(summary).append("; operation='").append(operation).append("'").toString());
            if (reply != null && !reply.isEmpty()) {
                return summary + "; " + reply;
            }
            return summary;
        }
        Guards.refuse("Radio TX blocked: no lease from the single transmit controller.");
        return null;
    }

    /**
     * The CQ keying path (CqTransmitTask): the CQ task's guard says when the transmission should be
     * cancelled, so its negation is the still-wanted check.
     */
    public String runKeyed(RuntimeServiceHub cat, ReleaseToken lease, SlotWindow permit, String operation,
            ActionGuard cancelled) throws IOException {
        return startTx(cat, lease, permit, operation, () -> !cancelled.getAsBoolean());
    }

    public boolean isTransmitReady() {
        Double swr = (Double) fourth;
        Double power = (Double) this.third;
        String mode = (String) this.first;
        // Ready only when mode is "3" or "8", TQ is true, power is finite and at least 0.1 W, and
        // SWR is finite and at least 1.0.
        return ("3".equals(mode) || "8".equals(mode)) && Boolean.TRUE.equals((Boolean) second) && power != null
                && Double.isFinite(power) && power >= 0.1 && swr != null && Double.isFinite(swr) && swr >= 1.0;
    }

    /**
     * Clears this instance, then copies the other while holding its lock, so all four deques come
     * from one snapshot.
     */
    /**
     * Builds the bundle in a temp file and moves it into place only after it is synced. On any
     * failure the temp file is deleted and the error rethrown.
     */
    /**
     * Moves the bundles (prefix...suffix) that an older build left under fromDir/folder into
     * toDir/folder. A bundle that cannot be moved is logged and left where it is; one that already
     * exists at the destination is kept there.
     */
    public static void relocateBundles(File fromDir, File toDir, String folder, String prefix, String suffix,
            DiagnosticLog log) {
        if (fromDir == null || toDir == null) {
            return;
        }
        File source = new File(fromDir, folder);
        File target = new File(toDir, folder);
        if (source.equals(target)) {
            return;
        }
        File[] bundles = source.listFiles();
        if (bundles == null) {
            return;
        }
        for (File bundle : bundles) {
            String name = bundle.getName();
            if (!bundle.isFile() || !name.startsWith(prefix) || !name.endsWith(suffix)) {
                continue;
            }
            File moved = new File(target, name);
            if (moved.exists() || (!target.isDirectory() && !target.mkdirs() && !target.isDirectory())
                    || !bundle.renameTo(moved)) {
                log.log("DIAGNOSTICS|event=RELOCATE_SKIPPED|file=" + name);
            }
        }
    }

    public synchronized File writeDiagnostics(String timestamp, String snapshot, String operatorLog) throws IOException {
        ((DiagnosticLog) this.third).flush();
        File archiveDir = (File) this.second;
        File baseDir = (File) this.first;
        DiagnosticLog diagnosticLog = (DiagnosticLog) this.third;
        relocateBundles(archiveDir, baseDir, "diagnostics", "belleto-diagnostics-", ".zip", diagnosticLog);
        File directory = new File((File) this.first, "diagnostics");
        // isDirectory is checked again after mkdirs fails, so a directory created meanwhile is
        // still accepted.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create diagnostics directory.");
        }
        File temp = File.createTempFile("belleto-diagnostics-".concat(ActivationUtils.sanitizeFileName(64, timestamp, "unknown-time")).concat("."),
                ".tmp", directory);
        String name = temp.getName();
        // The temp name's ".tmp" (4 characters) is swapped for ".zip". Example:
        // "belleto-diagnostics-T.123.tmp" becomes "belleto-diagnostics-T.123.zip".
        File bundle = new File(directory, name.substring(0, name.length() - 4).concat(".zip"));
        try {
            if (bundle.exists()) {
                throw new IOException("Diagnostic bundle name is already retained; try again.");
            }
            try (FileOutputStream output = new FileOutputStream(temp);
                    ZipOutputStream zip = new ZipOutputStream(output)) {
                zipText(zip, "snapshot.txt", snapshot);
                String identity;
                try {
                    identity = (String) ((Supplier) this.fifth).get();
                } catch (RuntimeException | LinkageError e) {
                    // A failing identity supplier is recorded in the bundle instead of aborting
                    // it.
                    identity = "unavailable:" + e.getClass().getSimpleName() + "\n";
                }
                zipText(zip, "build-identity.txt", identity);
                zipText(zip, "operator-log.txt", operatorLog);
                zipText(zip, "field-event-trace.jsonl", (String) ((Supplier) fourth).get());
                File logFile = ((DiagnosticLog) this.third).file;
                if (logFile.exists()) {
                    zipFile(zip, "belleto-diagnostic.log", logFile);
                }
                File[] files = ((File) this.first).listFiles(new FileFilters(3));
                if (files != null) {
                    // Newest archive first: rotation keeps the latest as .1.
                    Arrays.sort(files, Comparator.comparingLong(
                            file -> Long.parseLong(file.getName().substring(file.getName().lastIndexOf('.') + 1))));
                    // At most five of the sorted files are included.
                    for (int index = 0; index < Math.min(5, files.length); index++) {
                        zipFile(zip, files[index].getName(), files[index]);
                    }
                }
                zip.finish();
                zip.flush();
                // The file descriptor is synced before the replace, so the moved bundle is already
                // on disk.
                output.getFD().sync();
            }
            FileMoves.replace(temp, bundle);
            return bundle;
        } catch (Throwable e) {
            if (temp.exists()) {
                temp.delete();
            }
            throw e;
        }
    }

    public void log(String message) {
        try {
            ((SessionHost) third).log(message);
        } catch (RuntimeException | LinkageError e) {}
    }

    /**
     * The watch is degraded before the state becomes DISCONNECTED.
     */
    public void onUsbDetached(String operation) {
        RadioOperatingController radio = (RadioOperatingController) this.second;
        RecoveryWatch watch = (RecoveryWatch) radio.fourth;
        if (watch != null && watch.isActive()) {
            watch.degrade(operation.concat(" ended after USB detach"));
            ((RadioLog) radio.third).log("RX_RECOVERY|event=DEGRADED|reason=USB_DETACH");
        }
        ((RadioState) radio.second).transition(ConnectionState.DISCONNECTED, operation.concat(" ended after USB detach"));
    }

    /**
     * If posting to the main thread fails, the probe is cleared and the observed readiness state
     * is replaced with a not-ready state of the same generation.
     */
    public void completeReadiness(RunOnceRunnable probe, ReadyState expected) {
        try {
            ((SessionHost) third).runOnMain(new ReadinessTask(this, probe, 1));
            return;
        } catch (RuntimeException | LinkageError e) {
            probe.pending.set(null);
            if (expected != null) {
                AtomicReference state = (AtomicReference) ((LogStore) first).readiness.state;
                ReadyState degraded = new ReadyState(expected.generation, false);
                // replace only the state we observed; a newer state is left alone
                while (!state.compareAndSet(expected, degraded) && state.get() == expected) {}
            }
            log("Log storage readiness completion unavailable: " + failureMessage(e));
            return;
        }
    }

    public int dp(int value) {
        // Rounds to the nearest pixel. Example: 3 dp at density 2.75 is 8.25, which gives 8 px.
        return Math.round(value * ((Activity) first).getResources().getDisplayMetrics().density);
    }

    /**
     * Queues on the logbook's background worker, where the operating persistence's other writes
     * run. Queue failures go to the consumer. If the consumer itself throws, that is ignored.
     */
    public void enqueue(Runnable runnable, Consumer consumer) {
        try {
            ((LogbookManager) first).runInBackground(runnable);
            return;
        } catch (RuntimeException | LinkageError e) {
            try {
                consumer.accept(e);
            } catch (RuntimeException | LinkageError ignored) {}
            return;
        }
    }

    /**
     * Runs a follow-up on the logbook's background worker. A worker that refuses it hands the
     * failure to the handler; a throwing handler is ignored, as in enqueue.
     */
    public void scheduleGuarded(Runnable task, Consumer onFailure) {
        try {
            ((LogbookManager) first).runInBackground(task);
        } catch (RuntimeException | LinkageError e) {
            try {
                onFailure.accept(e);
            } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    /**
     * The first caller with a COMPOUND verdict wins. Otherwise the verdict of the first caller in
     * queue order is returned.
     */
    public FoxEvaluation evaluateFox(String callsign, String currentCall, TimeSlot slot) {
        CallerQueue queue = (CallerQueue) this.second;
        boolean enabled = ((FeatureFlag) first).getAsBoolean();
        FoxEvaluation fallback = null;
        if (!enabled) {
            return new FoxEvaluation(callsign, FoxVerdict.DISABLED, null);
        }
        StationEntry current = queue.stationFor(currentCall);
        if (current == null) {
            return new FoxEvaluation(callsign, FoxVerdict.NO_CURRENT_STATION, null);
        }
        List callers = queue.callersFor(currentCall);
        if (callers.isEmpty()) {
            return new FoxEvaluation(callsign, FoxVerdict.NO_WAITING_CALLER, null);
        }
        HashSet ambiguous = ambiguousBaseCalls();
        for (StationEntry caller : (List<StationEntry>) callers) {
            FoxEvaluation evaluation = evaluateCaller(callsign, current, caller, slot, ambiguous);
            if (evaluation.verdict == FoxVerdict.COMPOUND) {
                return evaluation;
            }
            if (fallback == null) {
                fallback = evaluation;
            }
        }
        return fallback;
    }

    /**
     * The QSO host's stations waiting while theirCall is worked: the queue's alternatives to the
     * current target (QsoQueueManager.listAlternatives), kept only when heard in the listen slot.
     * A null slot keeps every caller; without a queue the list is empty.
     */
    public List<CqMessage> waitingCallers(String theirCall, OperatorId listenSlot) {
        QsoQueueManager queue = ((MainActivityTask) this.third).activity.queue;
        ArrayList<CqMessage> callers = new ArrayList<>();
        if (queue == null) {
            return callers;
        }
        for (CqMessage caller : queue.listAlternatives(theirCall)) {
            if (listenSlot == null || caller.slot == listenSlot) {
                callers.add(caller);
            }
        }
        return callers;
    }

    /**
     * The auto-reply check after RR73: each waiting caller is tried as the next station of a
     * compound "RR73; next" frame built from the ready text. The key is the first caller that
     * fits ("" when none); the map gives, per other caller, why it was passed over.
     */
    public KeyedMap checkEligibility(String ready, String theirCall, OperatorId listenSlot) {
        String chosen = "";
        LinkedHashMap<String, CandidateReason> reasons = new LinkedHashMap<>();
        for (CqMessage caller : waitingCallers(theirCall, listenSlot)) {
            CandidateReason reason = (CandidateReason) Rr73Message.parse(caller, ready).secondary;
            if (chosen.isEmpty() && reason == CandidateReason.COMPOUND) {
                chosen = caller.call;
            } else {
                reasons.put(caller.call, reason);
            }
        }
        return new KeyedMap(chosen, Collections.unmodifiableMap(reasons));
    }

    /**
     * Plans the transmission that follows the RR73 text: the first waiting caller that fits a
     * compound frame, else the first caller with its reason, else the bare text with no route.
     */
    public TxPlan planFor(String message, String theirCall, OperatorId listenSlot) {
        TxPlan fallback = null;
        for (CqMessage caller : waitingCallers(theirCall, listenSlot)) {
            CandidateReason reason = (CandidateReason) Rr73Message.parse(caller, message).secondary;
            if (reason == CandidateReason.COMPOUND) {
                return new TxPlan(message, reason, caller);
            }
            if (fallback == null) {
                fallback = new TxPlan(message, reason, caller);
            }
        }
        return fallback != null ? fallback : new TxPlan(message, null, null);
    }

    /**
     * The text to send for a plan. A COMPOUND plan becomes the "RR73; next" frame, kept in
     * listener as the host's current identity (QsoSession.resolveIdentity checks the prepared
     * frame against it); any other plan sends the message as it is and clears the identity. The
     * callback hears the plan once per change of sequence, station, slot, route or next caller
     * (the last signature is kept in fourth, as publishEvaluation does).
     */
    public String composeTransmission(TxPlan plan, String message, String theirCall, OperatorId listenSlot,
            long sequence, Consumer callback) {
        Rr73Message identity = null;
        if (plan.route == CandidateReason.COMPOUND && plan.payload != null) {
            identity = (Rr73Message) Rr73Message.parse(plan.payload, message).primary;
        }
        this.listener = identity;
        String text = identity != null ? identity.toMessage() : message;
        String signature = new StringBuilder().append(sequence).append("|").append(theirCall).append("|")
                .append(listenSlot).append("|").append(plan.route).append("|")
                .append(plan.payload == null ? "" : plan.payload.call).toString();
        if (!signature.equals(fourth)) {
            fourth = signature;
            try {
                callback.accept(plan);
            } catch (RuntimeException | LinkageError e) {}
        }
        return text;
    }

    /**
     * Without a scheduler the runnable goes straight to the store. With one, it is accepted only
     * in state 1.
     */
    public void persist(Runnable runnable) {
        PersistenceScheduler scheduler = (PersistenceScheduler) fourth;
        if (scheduler == null) {
            ((LogStore) first).enqueue(runnable);
            return;
        }
        synchronized (scheduler) {
            if (scheduler.state != 1) {
                throw new RejectedExecutionException("Operating persistence is closing.");
            }
            long pending = scheduler.pendingRequest;
            long latest = scheduler.latestRequest;
            // Taking the requests clears them and the scheduled flag, so the next requestPersist
            // schedules again.
            scheduler.generation += 1L;
            scheduler.pendingRequest = 0L;
            scheduler.latestRequest = 0L;
            scheduler.scheduled = false;
            try {
                scheduler.storeRef.store.enqueue(runnable);
            } catch (RuntimeException | LinkageError e) {
                // keep the requests so a later flush still covers them
                scheduler.pendingRequest = Math.max(scheduler.pendingRequest, pending);
                scheduler.latestRequest = Math.max(scheduler.latestRequest, latest);
                throw e;
            }
        }
    }

    public void postBackup(Runnable task) {
        ((SessionHost) third).runOnMain(new SwitchTask(27, this, task));
    }

    public TextView createLabel(String text) {
        TextView view = new TextView((Activity) first);
        view.setSoundEffectsEnabled(false);
        view.setText(text);
        view.setTextSize(12.0F);
        view.setTextColor(((ThemeColors) second).textColor);
        view.setIncludeFontPadding(false);
        view.setPadding(dp(2), dp(2), dp(2), dp(2));
        return view;
    }

    public RadioOperatingController(SharedPreferences preferences, SpotsSource source) {
        boolean radarEnabled = false;
        SettingsStore spotSettings = new SettingsStore(preferences, 0);
        first = spotSettings;
        SettingsStore overlaySettings = new SettingsStore(preferences, 16);
        second = overlaySettings;
        this.third = source;
        // The terrain conditions (antenna height and type) saved with the spot settings; an
        // applied save replaces them (ResultHandler 14).
        fourth = spotSettings.loadTerrainSettings();
        boolean alertsEnabled = false;
        try {
            // A preference stored under another type reads as false instead of throwing.
            alertsEnabled = preferences.getBoolean("spots_nws_alerts_enabled_v1", false);
        } catch (ClassCastException | LinkageError e) {}
        try {
            radarEnabled = overlaySettings.preferences.getBoolean("spots_nws_radar_enabled_v1", false);
        } catch (ClassCastException | LinkageError e) {}
        // The alerts and radar flags start in the swapped flag pair that FlagUpdateConsumer updates.
        listener = new FlagPair(alertsEnabled, radarEnabled);
    }

    public RadioOperatingController(Object first, Object second, Object third, Object fourth, Object fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public RadioOperatingController(Map map) {
        first = new LinkedHashMap<>(map);
        second = new LinkedHashMap<>();
        this.third = new LinkedHashMap<>();
        fourth = new LinkedHashMap<>();
        fifth = new MapAccessor(1, this);
    }

    public RadioOperatingController(ContentResolver resolver, LotwBackupStore reader, LogbookRepository panel,
            LotwBackupDialogController importLog, ForwardingCallback callback) {
        if (resolver == null) {
            Checks.fail("LoTW backup import dependencies are required.");
            throw null;
        }
        this.first = resolver;
        this.second = reader;
        this.third = panel;
        fourth = importLog;
        this.fifth = callback;
    }

    public RadioOperatingController(FeatureFlag flag, CallerQueue queue, MainActivityBridge bridge) {
        fourth = "";
        this.first = flag;
        this.second = queue;
        this.third = bridge;
    }

    /**
     * The QSO host of the activity's QsoSession: the bundle with the QSO record store, the audio
     * capture and the activity's task (kind 10), through whose activity it reaches the reply
     * queue for the fox decision after RR73 (checkEligibility, planFor, composeTransmission).
     */
    public RadioOperatingController(ServiceBundle bundle, AudioCapture capture, MainActivityTask task) {
        // No fox decision has been reported yet (composeTransmission keeps the last signature).
        fourth = "";
        this.first = bundle;
        this.second = capture;
        this.third = task;
    }

    public RadioOperatingController(Context context, RadioOperatingController owner) {
        RouteCallback firstRoute = new RouteCallback(Objects.requireNonNull(context.getApplicationContext()), owner, 0);
        RouteCallback secondRoute = new RouteCallback(Objects.requireNonNull(context.getApplicationContext()), owner, 1);
        LegacyRouteCallback legacy;
        // The legacy route callback exists only below API 28 and is null otherwise.
        if (Build.VERSION.SDK_INT < 28) {
            legacy = new LegacyRouteCallback(context.getApplicationContext(), owner);
        } else {
            legacy = null;
        }
        RouteCallback thirdRoute = new RouteCallback(Objects.requireNonNull(context.getApplicationContext()), owner, 2);
        this.first = context;
        second = firstRoute;
        this.third = secondRoute;
        fourth = legacy;
        fifth = thirdRoute;
    }

    public RadioOperatingController(String first, String second, String third, String fourth, SigningConfig config) {
        this.first = Values.orEmpty(first);
        this.second = Values.orEmpty(second);
        this.third = Values.orEmpty(third);
        this.fourth = Values.orEmpty(fourth);
        this.fifth = config;
    }

    public RadioOperatingController(Activity activity, SettingsStore callsignStore, EditText input,
            OnboardingHost host) {
        if (callsignStore == null || input == null) {
            Checks.fail("Station onboarding dependencies are required.");
            throw null;
        }
        this.first = activity;
        this.second = callsignStore;
        this.third = input;
        fourth = host;
    }

    public RadioOperatingController(Executor executor) {
        fourth = new Handler(Looper.getMainLooper());
        fifth = new MainPoster(this);
        SerialExecutor2 serial = new SerialExecutor2(executor);
        first = serial;
        ContinuationDispatcher dispatcher = BelletoUtils.toDispatcher(serial);
        second = dispatcher;
        third = new ContextScope(dispatcher);
    }

    public RadioOperatingController(TaskFactory factory) {
        IoDispatcher io = Dispatchers.IO;
        // Parallelism is one less than the processor count, clamped to 1..4. Examples: 8 cores
        // give 4, 2 cores give 1.
        this.first = new ContextScope(io.limitedParallelism(Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4))));
        second = new ContextScope(io);
        third = new Values(26);
        fourth = new RequestRegistry();
        fifth = new TaskFactory(13);
    }

    public RadioOperatingController(String name, String key, String description, String firstTag, String secondTag) {
        first = name.trim();
        second = Util.normalize(key);
        // The description is clipped to 512 and each tag to 64.
        third = RuntimeServiceHub.trimToLength(512, description);
        fourth = RuntimeServiceHub.trimToLength(64, firstTag);
        fifth = RuntimeServiceHub.trimToLength(64, secondTag);
    }

    public RadioOperatingController(TxCoordinator arbiter, RadioState state, ValueHolder context, ValueHolder gainContext,
            ContextPair clock, RadioLog radioLog, RecoveryWatch watch) {
        this.first = arbiter;
        this.third = context;
        fourth = gainContext;
        this.fifth = clock;
        // The nested instance holds arbiter, state, log, watch and clock in first to fifth.
        // releaseLease, returnToRx, startTx and onUsbDetached read it in that layout.
        second = new RadioOperatingController(arbiter, state, radioLog, watch, clock);
    }

    public RadioOperatingController(LogStore store, ActivityLogCopies copies, SessionHost host,
            TaggedCallback callback) {
        StoreRef storeRef = new StoreRef(store);
        if (copies == null) {
            Checks.fail("Persistence lifecycle dependencies are required.");
            throw null;
        }
        this.first = store;
        this.second = copies;
        this.third = host;
        fifth = storeRef;
        fourth = new PersistenceScheduler(new StoreRef(store), callback, new StoreRef(store), new HostCallback(5, host));
    }

    public RadioOperatingController(String alias, String password, Map map, X509Certificate certificate,
            PrivateKey privateKey) {
        this.first = alias;
        this.second = password;
        // The map is copied in its order and wrapped, so later changes to the caller's map do not
        // show here.
        third = Collections.unmodifiableMap(new LinkedHashMap<>(map));
        fourth = certificate;
        this.fifth = privateKey;
    }

    public RadioOperatingController(MainActivityBridge host, RuntimeServiceHub services, DecodeQueue queue, TaskFactory factory,
            DecodeListener listener) {
        if (services == null || queue == null || factory == null) {
            Checks.fail("Decode-operation dependencies are required.");
            throw null;
        }
        this.first = host;
        this.second = services;
        this.third = queue;
        fourth = factory;
        this.fifth = listener;
    }

    public RadioOperatingController(Button fifthButton, Button firstButton, Button secondButton, Button thirdButton,
            Button fourthButton) {
        this.fifth = fifthButton;
        this.first = firstButton;
        this.second = secondButton;
        this.third = thirdButton;
        fourth = fourthButton;
    }

    /**
     * The radio page closed (the operating-state persister form, fourth): the operating state it
     * may have changed is saved, as a persist request at now for the current operation. Only a
     * persister in phase 1 takes it; a save already pending picks the new time up in its loop.
     */
    public void releaseOperating() {
        OperatingStatePersister persister = (OperatingStatePersister) fourth;
        if (persister == null) {
            return;
        }
        long operationId;
        synchronized (persister) {
            if (persister.phase != 1) {
                return;
            }
            persister.persistedAt = Clock.nowMs();
            if (persister.persistPending) {
                return;
            }
            persister.persistPending = true;
            operationId = persister.operationId;
        }
        persister.persistOperation(operationId);
    }

    /**
     * A band picked by the operator: the radio is retuned over CAT to the band's dial frequency for
     * the mode (the retune handler's finite operation, which reports how it went); the CAT poll
     * brings the new frequency and band into the app. The operating state is saved.
     */
    public void changeBand(FtMode mode, Band band, String reason) {
        MainActivityBridge bridge = (MainActivityBridge) ((OperatingStatePersister) fourth).logger.target;
        bridge.activity.throttle.startWithBandMode(mode, band, reason);
        releaseOperating();
    }

    /**
     * The QSO likelihood the decode row shows for a station (the decode-row form: third the
     * queue, fourth the screen state): the estimate from its summary on the current band, as
     * ReceiveHostAdapter.trackLikelihood estimates a target. A station without a summary gets the
     * estimator's unavailable result.
     */
    public QsoLikelihood buildRecord(Candidate spot, SpotSummary summary, long now) {
        MainActivityBridge bridge = (MainActivityBridge) ((ScreenState) fourth).host.bridge;
        ClockHost clock = (ClockHost) bridge.activity.session.secondFeed;
        return Operator.estimate(summary, bridge.getCurrentBand(), clock.predictionContext(), now);
    }
}
