/*
 * Backs several unrelated roles with one class: each constructor fills the shared slots base,
 * host, op and init with its own collaborators, and for some roles also cache, settings or the
 * station-details fields. Each method casts those slots to the types its role needs, so a method
 * only works on an instance built by the matching constructor. The file role reads and writes QSO
 * entries as one JSON object per line, with deduplication, import limits and atomic replacement.
 * The catalog role runs queries against the database held in base, and forRadioModel builds
 * per-radio tune, auto-tune and sweep restrictions. The waveform role keeps a prepared task in
 * init: prepareWaveform fills it, and takeWaveform hands it out once and clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.belleto.app.SotaCatalogDatabase_Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public final class QsoLogStore {
    // Each constructor keeps its own collaborators in these shared slots.
    public Object init;
    /**
     * Holds the role's second collaborator: the log file, a theme, an activity bridge, a health
     * task or a panel, depending on the constructor.
     */
    public final Object op;
    /**
     * Holds the first collaborator: a files directory, database, context, host, adapter or radio
     * session. Methods cast it without checking, so calling a method of another role fails with
     * ClassCastException.
     */
    public final Object base;
    // The same first slot, under the name the roles' users read it by.
    public final Object host;
    // The catalog role's insert adapters: summits in cache, the catalog state row in settings.
    public Object cache;
    public Object settings;
    // The station-details role: the receive adapter that reaches the activity, and the two panels.
    public Object adapter;
    public Object qrzPanel;
    public Object panel;

    /**
     * File-log role: the files directory becomes base and host, and the log file under it becomes
     * op, which readSavedEntries reads. A null directory is rejected before any field is set.
     */
    public QsoLogStore(File filesDir, String fileName) {
        SpotSupport json = new SpotSupport(11);
        if (filesDir == null) {
            RemoteDataLoader.throwIllegalMessage("Files directory is required.");
            throw null;
        }
        this.base = filesDir;
        this.host = filesDir;
        this.op = new File(filesDir, fileName);
        this.init = json;
    }

    /**
     * Shows time since timestampMs in the largest unit that stays under the next one, truncating:
     * 3,725,000 ms ago gives 3725 s, then 62 min, then 1 h, so "1h". Non-positive stamps give "-",
     * a stamp in the future clamps to "0s", and hours are never folded into days.
     */
    public static String formatAge(long timestampMs) {
        if (timestampMs <= 0L) return "-";
        long nowMs = Clock.source.getAsLong();
        long ageSeconds = Math.max(0L, nowMs - timestampMs) / 1000L;
        if (ageSeconds < 60L) return ageSeconds + "s";
        long ageMinutes = ageSeconds / 60L;
        if (ageMinutes < 60L) return ageMinutes + "m";
        long ageHours = ageMinutes / 60L;
        StringBuilder sb = new StringBuilder();
        return RadioUtil.appendLong(sb, ageHours, "h");
    }

    /**
     * Returns a raw-slot instance holding the tune, auto-tune and sweep restrictions for the
     * radio. A null model is treated as UNKNOWN, and a null band makes all three unavailable with
     * one shared reason. Beyond that null check the band does not change the result.
     */
    public static QsoLogStore forRadioModel(RigModel rawModel, Band band) {
        RigModel model = rawModel != null ? rawModel : RigModel.UNKNOWN;
        if (band == null) {
            TuneRestriction state = TuneRestriction.unavailable("No operating band is selected.");
            return new QsoLogStore(state, state, state);
        }
        // Cases are the radio model's enum ordinals.
        switch (model.ordinal()) {
            // Only this case builds its restrictions through the TuneRestriction constructor
            // rather than the unavailable or restricted factories.
            case 0: {
                TuneRestriction tune = new TuneRestriction(5, 1, "QMX Tune requires live firmware and Tune %=50 verification.");
                TuneRestriction auto = TuneRestriction.unavailable("QMX has no automatic antenna tuner.");
                TuneRestriction sweep = new TuneRestriction(5, 1, "QMX Sweep requires live firmware and Tune %=50 verification.");
                return new QsoLogStore(tune, auto, sweep);
            }
            case 1: {
                TuneRestriction unavailable = TuneRestriction.unavailable("QDX has no verified safe tune power or trustworthy SWR telemetry.");
                return new QsoLogStore(unavailable, unavailable, unavailable);
            }
            case 2: {
                TuneRestriction tune = TuneRestriction.restricted(2, "IC-705 manual Tune requires the qualified 1 W path and verified AH-705 bypass or absence.");
                TuneRestriction auto = TuneRestriction.restricted(1, "IC-705 Auto Tune requires positive detection of a supported AH-705.");
                TuneRestriction sweep = TuneRestriction.restricted(2, "IC-705 Sweep requires the qualified 1 W USB carrier and verified AH-705 bypass or positively identified tuner absence.");
                return new QsoLogStore(tune, auto, sweep);
            }
            case 5: {
                TuneRestriction unavailable = TuneRestriction.unavailable("IC-718 cannot currently verify PTT, safe power, and SWR telemetry.");
                return new QsoLogStore(unavailable, unavailable, unavailable);
            }
            case 8: {
                TuneRestriction builtIn = TuneRestriction.restricted(1, "IC-7610 built-in-tuner control and restoration require independent HIL.");
                return new QsoLogStore(builtIn, builtIn, TuneRestriction.restricted(2, "IC-7610 Sweep requires independent power, meter, bypass, and restoration HIL."));
            }
            case 4: {
                TuneRestriction builtIn = TuneRestriction.restricted(1, "IC-7300MK2 built-in-tuner control and restoration require separate HIL.");
                return new QsoLogStore(builtIn, builtIn, TuneRestriction.restricted(2, "IC-7300MK2 Sweep requires separate power, meter, bypass, and restoration HIL."));
            }
            case 3: {
                TuneRestriction builtIn = TuneRestriction.restricted(1, "IC-7300 built-in-tuner control and restoration require model-specific HIL.");
                return new QsoLogStore(builtIn, builtIn, TuneRestriction.restricted(2, "IC-7300 Sweep requires model-specific power, meter, bypass, and restoration HIL."));
            }
            case 7: {
                TuneRestriction manual = TuneRestriction.restricted(2, "IC-7100 requires independent low-power and SWR HIL for this band.");
                TuneRestriction auto = TuneRestriction.unavailable("IC-7100 Auto Tune is unavailable because no authoritative supported-tuner detection path has been proven.");
                return new QsoLogStore(manual, auto, TuneRestriction.restricted(2, "IC-7100 requires independent low-power and SWR HIL for this band."));
            }
            case 10: {
                TuneRestriction manual = TuneRestriction.restricted(2, "IC-905 requires independent HIL for this band and hardware configuration.");
                return new QsoLogStore(manual, TuneRestriction.unavailable("IC-905 automatic tuning is not supported by the current policy."), TuneRestriction.restricted(2, "IC-905 Sweep requires independent HIL for this band and hardware configuration."));
            }
            case 9: {
                TuneRestriction manual = TuneRestriction.restricted(2, "IC-9700 requires independent HIL for this band.");
                return new QsoLogStore(manual, TuneRestriction.unavailable("IC-9700 automatic tuning is not supported by the current policy."), TuneRestriction.restricted(2, "IC-9700 Sweep requires independent HIL for this band."));
            }
            case 6: {
                TuneRestriction unavailable = TuneRestriction.unavailable("IC-706MKIIG has no verified safe control and telemetry path.");
                return new QsoLogStore(unavailable, unavailable, unavailable);
            }
            case 11: {
                TuneRestriction manual = TuneRestriction.restricted(1, "G90 Tune requires a proven built-in-ATU command and recovery path.");
                TuneRestriction auto = TuneRestriction.restricted(1, "G90 Auto Tune requires firmware attestation and a proven tuner command path.");
                TuneRestriction sweep = TuneRestriction.restricted(2, "G90 Sweep requires reduced-power/SWR, tuner-bypass, firmware, and recovery HIL.");
                return new QsoLogStore(manual, auto, sweep);
            }
            // Any ordinal without its own case falls here, so a new enum constant stays fully
            // unavailable until a case is added for its ordinal.
            default: {
                TuneRestriction unavailable = TuneRestriction.unavailable("The radio model is unknown or unsupported.");
                return new QsoLogStore(unavailable, unavailable, unavailable);
            }
        }
    }

    /**
     * Resolves the activity log of a record from its primary program and session id. A null record
     * is reported through SpotClient.raiseIo.
     */
    public File logFileFor(QsoRecord2 record) {
        if (record != null) return activityLogFile(record.primaryProgram, record.activitySessionId);
        SpotClient.raiseIo("QSO entry is required.");
        return null;
    }

    /**
     * Builds base/activity-logs/<program id>/<session>.jsonl. When programId is null the session
     * is forced to NORMAL, giving base/activity-logs/NORMAL.jsonl.
     */
    public File activityLogFile(ProgramId programId, String sessionId) {
        File base = (File) this.base;
        if (programId == null) {
            sessionId = "NORMAL";
        }
        String sid;
        // Blank or null sessions share the file named unknown. Otherwise the trimmed id is
        // upper-cased and each run of characters outside A-Z, 0-9, dot, underscore and hyphen
        // becomes one hyphen, so " k1 abc/x " becomes "K1-ABC-X".
        if (sessionId == null || sessionId.trim().isEmpty()) {
            sid = "unknown";
        } else {
            String trimmed = sessionId.trim();
            sid = trimmed.toUpperCase(Locale.US).replaceAll("[^A-Z0-9._-]+", "-");
        }
        String relative = programId == null
                ? CodeUtils.concatThree("activity-logs/", sid, ".jsonl")
                : "activity-logs/" + programId.id + "/" + sid + ".jsonl";
        File file = new File(base, relative);
        File parent = file.getParentFile();
        // The parent directory is created on demand so the returned file can be opened for
        // writing; failure to create it is reported through raiseIo.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            SpotClient.raiseIo("Could not create activity log directory.");
            return null;
        }
        return file;
    }

    /**
     * Reads the file in op line by line and returns the parsed entries together with counts of
     * duplicate and rejected lines. A missing file gives an empty result with zero counts.
     */
    public IndexedItems readSavedEntries() throws IOException {
        File file = (File) this.op;
        if (!file.exists()) return new IndexedItems(new ArrayList<>(), 0, 0);
        int duplicateCount = 0;
        int rejectedCount = 0;
        ArrayList results = new ArrayList();
        // Keeps dedupe keys in insertion order. The first entry with a key is kept, and later ones
        // only raise duplicateCount.
        AbstractCollection seen = new LinkedHashSet();
        try (LineReader reader = openReader(file)) {
            while (true) {
                PostTxRecovery recovery = reader.readLine();
                if (recovery == null) break;
                // Pending lines, lines that fail to parse and lines that fromJson maps to null all
                // fall through to rejectedCount. For the lines A, A and garbage, the result is one
                // entry, one duplicate and one rejected line.
                if (!recovery.pending) {
                    try {
                        String json = recovery.message;
                        JSONObject obj = new JSONObject(json);
                        QsoRecord2 entry = QsoRecord2.fromJson(obj);
                        if (entry != null) {
                            String key = entry.dedupeKey();
                            boolean added = seen.add(key);
                            if (added) {
                                results.add(entry);
                            } else {
                                duplicateCount++;
                            }
                            continue;
                        }
                    } catch (Exception ignored) {
                    }
                }
                rejectedCount++;
            }
        }
        return new IndexedItems(results, duplicateCount, rejectedCount);
    }

    /**
     * Lenient reader for activity logs: it neither deduplicates nor counts. Pending and
     * unparseable lines are dropped silently, and a null or missing file yields an empty list.
     */
    public ArrayList readEntries(File file) throws IOException {
        ArrayList results = new ArrayList();
        if (file == null || !file.exists()) return results;
        try (LineReader reader = openReader(file)) {
            while (true) {
                PostTxRecovery recovery = reader.readLine();
                if (recovery == null) break;
                if (recovery.pending) continue;
                try {
                    String json = recovery.message;
                    JSONObject obj = new JSONObject(json);
                    QsoRecord2 entry = QsoRecord2.fromJson(obj);
                    if (entry != null) results.add(entry);
                } catch (Exception ignored) {
                }
            }
        }
        return results;
    }

    /**
     * Raises through raiseIo when the callsign exceeds 64 characters or any listed field exceeds
     * 1024. Null optional fields pass, but callsign must be non-null because its length is read
     * directly.
     */
    public static void validateImport(QsoRecord2 entry) throws IOException {
        if (entry.callsign.length() > 64
                || exceedsLimit(entry.gridSquare)
                || exceedsLimit(entry.myGridSquare)
                || exceedsLimit(entry.rstSent)
                || exceedsLimit(entry.rstReceived)
                || exceedsLimit(entry.stationCallsign)
                || exceedsLimit(entry.theirPotaPark)
                || exceedsLimit(entry.activitySessionId)
                || exceedsLimit(entry.myActivityReference)
                || exceedsLimit(entry.myPotaLocation)
                || exceedsLimit(entry.theirSotaSummit)
                || exceedsLimit(entry.theirPotaLocation)
                || exceedsLimit(entry.contactState)
                || exceedsLimit(entry.contactCountry)
                || exceedsLimit(entry.contactDxcc)
                || exceedsLimit(entry.contactCounty)) {
            SpotClient.raiseIo("QSO backup contains a field outside the import limits.");
        }
    }

    /**
     * A null entry never matches; otherwise the record's own sameContactAs decides.
     */
    public static boolean sameContact(QsoRecord2 entry, QsoRecord2 other) {
        return entry != null && entry.sameContactAs(other);
    }

    /**
     * Strictly longer than 1024 characters: 1024 passes, 1025 fails, and null passes.
     */
    public static boolean exceedsLimit(String value) {
        return value != null && value.length() > 1024;
    }

    /**
     * Strict import reader for backups: unlike the log readers, it fails the whole import on a
     * size, count, oversized-line or field-limit violation. Lines that merely fail to parse are
     * skipped. SneakyThrows lets the IOException escape without a throws clause.
     */
    @SneakyThrows
    public ArrayList readBackup(File backupFile) {
        ArrayList results = new ArrayList();
        if (!backupFile.exists()) return results;
        // 67108864 bytes is 64 × 1024 × 1024; a path that exists but is not a regular file is also
        // rejected here.
        if (!backupFile.isFile() || backupFile.length() > 67108864L) {
            SpotClient.raiseIo("QSO backup exceeds the 64 MiB import limit.");
            return null;
        }
        try (LineReader reader = openReader(backupFile)) {
            int recordCount = 0;
            while (true) {
                PostTxRecovery recovery = reader.readLine();
                if (recovery == null) break;
                // Every line counts toward the limit, including lines later skipped as
                // unparseable, so the 100001st line aborts the import.
                recordCount++;
                if (recordCount > 100000) {
                    throw new IOException("QSO backup exceeds the 100000-record import limit.");
                }
                if (recovery.pending) {
                    throw new IOException("QSO backup contains an oversized record.");
                }
                try {
                    String json = recovery.message;
                    JSONObject obj = new JSONObject(json);
                    QsoRecord2 entry = QsoRecord2.fromJson(obj);
                    if (entry != null) {
                        validateImport(entry);
                        results.add(entry);
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception ignored) {}
            }
        }
        return results;
    }

    /**
     * Replaces destination without exposing a half-written file: the content goes to a sibling
     * .tmp file, is synced to disk, and only then is moved over the destination.
     * DedupLogWriter.flush runs after the move.
     */
    public static void writeAtomically(File destination, String content) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Could not create directory " + parent.getAbsolutePath());
            }
        }
        // The temp file sits in the same directory, so the move stays within one file system. A
        // leftover .tmp from an earlier write is overwritten by FileOutputStream.
        File temp = new File(destination.getAbsolutePath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            outToStream(out, content);
        }
        StationUtils.moveFileAtomically(temp, destination);
        DedupLogWriter.flush(destination);
    }

    /**
     * Encodes as UTF-8, the charset openReader decodes with, and syncs the descriptor so the bytes
     * are durable before writeAtomically moves the file.
     */
    private static void outToStream(FileOutputStream out, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.getFD().sync();
    }

    /**
     * Decodes as UTF-8. The caller owns the reader and must close it, as every reader in this
     * class does with try-with-resources.
     */
    public static LineReader openReader(File f) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(f);
        InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
        LineReader reader = new LineReader(isr);
        return reader;
    }

    /**
     * Catalog role: base is the database. Each query wraps its arguments in a task object, runs it
     * through AdifLotwUtils.executeInDatabase, and casts the result to the type the task produces.
     */
    public List queryAll(long log) {
        DatabaseJob job = new DatabaseJob(10, log);
        SotaCatalogDatabase_Impl db = (SotaCatalogDatabase_Impl) this.base;
        return (List) AdifLotwUtils.executeInDatabase(db, true, false, job);
    }

    public List queryRange(long startMs, long endMs, String operatorCallsign, int stationId) {
        SummitSearch task = new SummitSearch(startMs, endMs, operatorCallsign, stationId);
        SotaCatalogDatabase_Impl db = (SotaCatalogDatabase_Impl) this.base;
        return (List) AdifLotwUtils.executeInDatabase(db, true, false, task);
    }

    /**
     * The bounding box is given as south, north, west and east edges, plus an activation id and a
     * time window; all are passed unchanged to the query task.
     */
    public List queryInBounds(double south, double north, double west, double east, int activationId, long startMs, long endMs) {
        SotaSummitQuery task = new SotaSummitQuery(south, north, west, east, activationId, startMs, endMs);
        SotaCatalogDatabase_Impl db = (SotaCatalogDatabase_Impl) this.base;
        return (List) AdifLotwUtils.executeInDatabase(db, true, false, task);
    }

    public SotaSummit findEntry(long associationId, String code) {
        DatabaseTask task = new DatabaseTask(3, associationId, code);
        SotaCatalogDatabase_Impl db = (SotaCatalogDatabase_Impl) this.base;
        return (SotaSummit) AdifLotwUtils.executeInDatabase(db, true, false, task);
    }

    /**
     * The result is unboxed from Integer, so the task must produce a non-null count.
     */
    public int count(long maxTxId) {
        DatabaseJob task = new DatabaseJob(11, maxTxId);
        SotaCatalogDatabase_Impl db = (SotaCatalogDatabase_Impl) this.base;
        return (Integer) AdifLotwUtils.executeInDatabase(db, true, false, task);
    }

    /**
     * Writes each non-null entry as one JSON line ending in a newline, the one-object-per-line
     * layout the readers above parse. An empty list gives an empty string, and a JSONException
     * from toJson propagates.
     */
    public String exportJsonl(ArrayList entries) throws JSONException {
        StringBuilder sb = new StringBuilder();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            QsoRecord2 entry = (QsoRecord2) entries.get(i);
            if (entry != null) {
                JSONObject obj = entry.toJson();
                String json = obj.toString();
                sb.append(json);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Here op is the main activity bridge, and both tasks are posted to its binding rather than
     * run inline. Exactly one file takes the single-share path with a text/plain type; any other
     * count, including zero, takes the multi-file task.
     */
    public void shareLogs(ArrayList files) {
        MainActivityBridge activityRef = (MainActivityBridge) this.op;
        if (files.size() == 1) {
            File file = (File) files.get(0);
            CallbackTask task = new CallbackTask(this, file, "text/plain", "Share BelleTo ADIF log", 5);
            ((ActivityBinding) activityRef.activity.services.binding).post(task);
        } else {
            DispatchTask task = new DispatchTask(26, this, files);
            ((ActivityBinding) activityRef.activity.services.binding).post(task);
        }
    }

    /**
     * Label for the operating-status role: base is the activity and op the theme. The size of 14
     * is in scaled pixels, the default unit of TextView.setTextSize.
     */
    public TextView createLabel(String text) {
        Activity ctx = (Activity) this.base;
        TextView view = new TextView(ctx);
        view.setText(text);
        ThemeColors theme = (ThemeColors) this.op;
        int primaryText = theme.primaryText;
        view.setTextColor(primaryText);
        view.setTextSize(14.0f);
        return view;
    }

    /** Whether entry is the stored row of record: the same id, or without ids the same contact key. */
    public static boolean matchesEntry(QsoRecord2 entry, QsoRecord2 record) {
        return entry != null && entry.matchesRecord(record);
    }

    /**
     * Builds a content URI under the authority <package>.fileprovider, which must match the
     * provider declared for the app. FileProvider throws IllegalArgumentException for a file
     * outside its configured roots.
     */
    public Uri toContentUri(File file) {
        Activity ctx = (Activity) this.base;
        String pkg = ctx.getPackageName();
        String authority = pkg + ".fileprovider";
        // The provider resolves the canonical path against its configured roots; the longest
        // matching root gives the URI's first segment.
        return FileProvider.getUriForFile(ctx, authority, file);
    }

    /**
     * Loads the latest generation through the same database path as the catalog queries.
     */
    public Generation loadLatest() {
        DatabaseQuery3 task = new DatabaseQuery3(14);
        SotaCatalogDatabase_Impl db = (SotaCatalogDatabase_Impl) this.base;
        return (Generation) AdifLotwUtils.executeInDatabase(db, true, false, task);
    }

    /**
     * Best effort: a RuntimeException or LinkageError is swallowed so logging never fails the
     * caller. This includes a ClassCastException when op is not an activity bridge.
     */
    public void logInfo(String message) {
        try {
            MainActivityBridge mainRef = (MainActivityBridge) this.op;
            ((ActivityBinding) mainRef.activity.services.binding).logMessage(message);
        } catch (RuntimeException | LinkageError e) {
            // ignored
        }
    }

    /**
     * Logs "<tag> failed: <exception message>", where a null message appears as the text null. It
     * then posts a task carrying the user-facing message and the exception to the activity
     * binding; unlike logInfo, the post is not guarded.
     */
    public void logFailure(String tag, String message, Throwable e) {
        String logMsg = CodeUtils.concatToBuilder(tag, " failed: ").append(e.getMessage()).toString();
        logInfo(logMsg);
        MainActivityBridge mainRef = (MainActivityBridge) this.op;
        TaskRunnable4 task = new TaskRunnable4(this, message, e, 8);
        ((ActivityBinding) mainRef.activity.services.binding).post(task);
    }

    /**
     * Waveform role: base is the radio session and op the health task. While health is active, the
     * method returns true at once and leaves init alone. Otherwise it tries to claim a finished
     * waveform from the gateway and wraps its samples, with poll, submit and cancel callbacks,
     * into a DeferredTask4 kept in init. It then returns whether init holds a task, which may be
     * one stored by an earlier call.
     */
    public boolean prepareWaveform() {
        QueryAndCalibrationTask health = (QueryAndCalibrationTask) this.op;
        if (!health.isActive()) {
            RadioSessionTask rig = (RadioSessionTask) this.base;
            if (rig != null) {
                QsoTransmitter core = (QsoTransmitter) rig.session;
                BufferedKlinkAssembler gateway = (BufferedKlinkAssembler) rig.usbManager;
                DecodeClassifier runtimeState = (DecodeClassifier) rig.device;
                RfPowerAdjuster protection = (RfPowerAdjuster) rig.portName;
                PreparedQso current = (PreparedQso) rig.owner;
                DeferredTask4 readyTask = null;
                PairKey deferred = null;
                // Takes the queued waveform once its preparation has finished.
                synchronized (gateway) {
                    PairKey queued;
                    // The claim happens under the gateway lock so that current moves to pending
                    // only once. It is skipped when the gateway is cancelled or stopped, has
                    // nothing queued, or the preparation future has not completed.
                    if (!gateway.canceled.get() && !gateway.stopped && (queued = gateway.current) != null
                            && ((CompletableFuture) queued.first.waveform.target).isDone()) {
                        deferred = gateway.current;
                        gateway.pending = deferred;
                        gateway.current = null;
                    }
                }
                if (deferred != null) {
                    // The last requested QSO is read after the claim and passed to the poller
                    // alongside the session's current one.
                    PreparedQso requested = (PreparedQso) gateway.lastRequest.get();
                    CompletableFuture future = (CompletableFuture) deferred.first.waveform.target;
                    if (!future.isDone()) {
                        SpotClient.info("Waveform is still preparing");
                        return false;
                    }

                    short[] samples;
                    try {
                        // An ExecutionException is rethrown unchecked with the preparation failure
                        // as its cause. An interrupt restores the thread's flag before rethrowing.
                        samples = (short[]) future.get();
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        throw new IllegalStateException("QSO waveform preparation failed", cause);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Waveform preparation interrupted", ex);
                    }

                    DispatchRunnable poller = new DispatchRunnable(core, gateway, deferred, runtimeState, protection, current, requested, 4);
                    GuardedBooleanSupplier submitter = new GuardedBooleanSupplier(core, gateway, deferred, 1);
                    CallbackTask canceler = new CallbackTask(core, gateway, runtimeState, protection, 27);
                    readyTask = new DeferredTask4(samples, poller, submitter, canceler);
                }
                // A new task replaces any unclaimed one in init; when nothing was claimed, the
                // previous task stays.
                if (readyTask != null) {
                    this.init = readyTask;
                }
            }
            if (this.init == null) return false;
        }
        return true;
    }

    /**
     * Hands the prepared task out once: init is cleared, so a second call returns null until
     * prepareWaveform stores another. While health is active nothing is taken and init keeps its
     * task.
     */
    public DeferredTask4 takeWaveform() {
        QueryAndCalibrationTask health = (QueryAndCalibrationTask) this.op;
        if (health.isActive()) return null;
        DeferredTask4 pending = (DeferredTask4) this.init;
        this.init = null;
        return pending;
    }

    /**
     * Catalog role: creates two insert caches. op aliases cache and init aliases settings, so
     * either name reaches the same object.
     */
    public QsoLogStore(SotaCatalogDatabase_Impl database) {
        this.base = database;
        this.host = database;
        this.cache = new LruCache2(11);
        this.settings = new LruCache2(12);
        this.op = this.cache;
        this.init = this.settings;
    }

    /**
     * Operating-status role: only the theme and status source are checked for null; the context is
     * stored as given.
     */
    public QsoLogStore(Context context, ThemeColors theme, LogbookView statusSource) {
        if (theme == null || statusSource == null) {
            RemoteDataLoader.throwIllegalMessage("Operating-status dependencies are required.");
            throw null;
        }
        this.base = context;
        this.host = context;
        this.op = theme;
        this.init = statusSource;
    }

    /**
     * Raw slots in argument order; forRadioModel passes the tune, auto-tune and sweep states. The
     * audio route selector's readers take its second (the USB key save) as settings and its third
     * (the change callback) as cache.
     */
    public QsoLogStore(Object first, Object second, Object third) {
        // settings and cache alias op and init, so readers using either naming see the same
        // objects.
        this.base = first;
        this.host = first;
        this.op = second;
        this.init = third;
        this.settings = second;
        this.cache = third;
    }

    /**
     * The operator panel receives the activity, the theme and a service hub that is handed this
     * while op is still unassigned. The activity itself is not stored in a field.
     */
    public QsoLogStore(Activity activity, ThemeColors theme, LogbookView panel, ActivityHost host) {
        this.base = host;
        this.host = host;
        this.init = panel;
        this.op = new OperatorPanel(activity, theme, new RuntimeServiceHub(25, this, host, false));
    }

    /**
     * Station-details source: the adapter through which the details reach the activity, the QRZ
     * logbook panel whose cached lookups they show, and the operator panel.
     */
    public QsoLogStore(ReceiveHostAdapter adapter, QrzLogbookPanel qrzPanel, OperatorPanel panel) {
        // Fills both the shared slots and the named station-details fields with the same three
        // objects.
        this.base = adapter;
        this.host = adapter;
        this.op = qrzPanel;
        this.init = panel;
        this.adapter = adapter;
        this.qrzPanel = qrzPanel;
        this.panel = panel;
    }

    /**
     * init stays null until prepareWaveform stores a task, so takeWaveform on a fresh instance
     * returns null.
     */
    public QsoLogStore(RadioSessionTask rig, QueryAndCalibrationTask health) {
        this.base = rig;
        this.host = rig;
        this.op = health;
    }
}
