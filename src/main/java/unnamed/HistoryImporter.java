/*
 * Drives a remote QSO history import in one of three modes chosen by the constructor: ClubLog
 * (mode 0), QRZ (mode 2), or a map-source holder (mode 1) that resolves a stored preference into a
 * MapProvider. The untyped fields change meaning with the mode: source, cache and context hold the
 * collaborators passed to the matching constructor, while running and stopFlag are AtomicBooleans
 * only in modes 0 and 2. Progress text goes through setStatus, and endWithMessage clears running
 * before reporting. QRZ work passes through connectWithRetry, fetchPage, schedulePage and
 * finishImport; ClubLog batches pass through dedupeRecords and scheduleMerge. computeDigest gives
 * an order-independent fingerprint of each row's fields.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs ClubLog and QRZ history imports and reports their progress; in map-source
 * mode it holds the stored map-source selection instead.
 */
public final class HistoryImporter {

    /** 0 = ClubLog import, 1 = map-source selection, 2 = QRZ import. */
    public final int mode;
    /**
     * Mode 0: the AppSupport host used for logs and UI; mode 1: a set created here; mode 2: the
     * RuntimeServiceHub whose target receives log lines and main-thread posts.
     */
    public final Object context;
    /**
     * In modes 0 and 2, the operator's stop request, checked before each retry and each scheduled
     * step; mode 1 stores the observer here instead.
     */
    public final Object stopFlag;
    /**
     * The uploader (ClubLogUploader or QsoSyncManager) in the import modes, or the
     * SharedPreferences in mode 1.
     */
    public final Object source;
    /**
     * In mode 1, the sink that logWarning writes to, defaulting to a NetworkGateway when no logger
     * is given; in the import modes, the services hub.
     */
    public final Object cache;
    /**
     * Latest status text in the import modes, volatile so other threads read the newest message;
     * mode 1 stores the selected MapProvider here.
     */
    public volatile Object status;
    /**
     * In modes 0 and 2, an AtomicBoolean marking an import in progress; endWithMessage and
     * finishImport clear it.
     */
    public Serializable running;

    /**
     * Builds the map-source holder; it falls back to MapProvider.AUTOMATIC when preferences are
     * null, the stored id matches no provider, or the read throws.
     */
    public HistoryImporter(SharedPreferences preferences, LogForwarder logger, SettingsTaskRunner observer) {
        this.mode = 1;
        this.context = new LinkedHashSet<>();
        this.stopFlag = observer;
        this.source = preferences;
        this.cache = logger == null ? new NetworkGateway(10) : logger;
        MapProvider selected = MapProvider.AUTOMATIC;
        if (preferences != null) {
            try {
                // The default applies only when the key is absent; a stored value that is present
                // but unknown is handled by the match check below.
                String stored = preferences.getString("map_source_selection_v1", "automatic");
                // match starts at the fallback, so an id that matches no provider leaves it
                // unchanged.
                MapProvider match = selected;
                if (stored != null) {
                    for (MapProvider candidate : MapProvider.values()) {
                        if (candidate.id.equals(stored)) {
                            match = candidate;
                            break;
                        }
                    }
                }
                // Only a non-null stored key that matches no MapProvider logs this; a stored
                // "automatic" that matches is silent.
                if (stored != null && !match.id.equals(stored)) {
                    logWarning("Stored map source is unavailable; using Automatic.");
                }
                selected = match;
            } catch (RuntimeException | LinkageError error) {
                logWarning("Map-source preferences are unavailable; using Automatic.");
            }
        }
        this.status = selected;
        // In this mode running holds the same MapProvider as status rather than an AtomicBoolean.
        this.running = (MapProvider) this.status;
    }

    /**
     * ClubLog mode: the running and stop flags start false and the status starts empty.
     */
    public HistoryImporter(ClubLogUploader uploader, RuntimeServiceHub services, AppSupport support) {
        this.mode = 0;
        this.running = new AtomicBoolean();
        this.stopFlag = new AtomicBoolean();
        this.status = "";
        this.source = uploader;
        this.cache = services;
        this.context = support;
    }

    /**
     * Drops repeated QSOs from a ClubLog batch and keeps the three parallel lists aligned by
     * index. Each entry's remote values are parsed alone to get a normalized key, then its raw
     * fields to get a raw key. An entry is skipped only when an earlier entry had the same pair.
     * Entries that do not parse to exactly one row are always kept. Example: keys
     * (A,r1),(A,r1),(A,r2) keep entries 1 and 3 and count one duplicate.
     */
    public static FetchedBatch dedupeRecords(
            List<CaseInsensitiveFields> records,
            ArrayList<CaseInsensitiveFields> rawRecords,
            ArrayList<Map<String, String>> remoteValues,
            String batchId,
            long fetchedAt
    ) {
        // The lists are read by the same index, so their lengths must match; a mismatch is
        // rejected before any parsing.
        if (records.size() != rawRecords.size() || records.size() != remoteValues.size()) {
            RemoteDataLoader.throwIllegalMessage("ClubLog history batch identity is incomplete.");
            return null;
        }
        ArrayList<CaseInsensitiveFields> fetchedRecords = new ArrayList<>();
        ArrayList<CaseInsensitiveFields> fetchedRaw = new ArrayList<>();
        ArrayList<Map<String, String>> fetchedRemote = new ArrayList<>();
        Map<String, String> rawByNormalizedKey = new LinkedHashMap<>();
        int skippedDuplicates = 0;
        for (int index = 0; index < records.size(); index++) {
            Map<String, String> currentRemote = remoteValues.get(index);
            ArrayList<Map<String, String>> single = new ArrayList<>(1);
            // requireNonNull makes a null remote map fail here instead of inside the parser.
            single.add(Objects.requireNonNull(currentRemote));
            ArrayList<QsoRecord2> parsed = (ArrayList<QsoRecord2>) BelletoUtils.parseAdifLog(
                    fetchedAt,
                    AdifLotwUtils.buildRemoteLogBatch(Collections.unmodifiableList(single), batchId),
                    "clublog-history-identity").rows;
            String normalizedKey = null;
            if (parsed.size() == 1) {
                normalizedKey = OperatorUtils.qsoKey(parsed.get(0));
                ArrayList<Map<String, String>> rawSingle =
                        new ArrayList<>(1);
                rawSingle.add(Objects.requireNonNull(rawRecords.get(index).values));
                ArrayList<QsoRecord2> rawParsed = (ArrayList<QsoRecord2>) BelletoUtils.parseAdifLog(
                        fetchedAt,
                        AdifLotwUtils.buildRemoteLogBatch(
                                Collections.unmodifiableList(rawSingle), batchId),
                        "clublog-history-raw-identity").rows;
                if (rawParsed.size() == 1) {
                    String rawIdentity = OperatorUtils.qsoKey(rawParsed.get(0));
                    // putIfAbsent keeps only the first raw key seen for each normalized key. The
                    // first entry gets null back, which never equals rawIdentity, so it is kept. A
                    // later entry with a different raw key is compared with that first key and is
                    // kept even if it repeats.
                    String existingRaw = rawByNormalizedKey.putIfAbsent(normalizedKey, rawIdentity);
                    if (rawIdentity.equals(existingRaw)) {
                        skippedDuplicates++;
                        continue;
                    }
                }
            }
            fetchedRecords.add(records.get(index));
            fetchedRaw.add(rawRecords.get(index));
            fetchedRemote.add(currentRemote);
        }
        // The skip count is returned with the filtered lists so the caller can report how many
        // rows were dropped.
        return new FetchedBatch(fetchedRecords, fetchedRaw, fetchedRemote, skippedDuplicates);
    }

    /** Computes a SHA-256 digest of the rows' sorted fields, in row order. */
    public static String computeDigest(List<CaseInsensitiveFields> rows) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (CaseInsensitiveFields row : rows) {
                // A TreeMap sorts each row's fields by key, so the digest does not depend on the
                // map's iteration order. The <EOR> marker after each row keeps fields from
                // shifting between rows without changing the result. An empty list hashes no
                // input.
                for (Map.Entry<String, String> field : new TreeMap<String, String>((Map<String, String>) row.values).entrySet()) {
                    updateLengthPrefixed(digest, field.getKey());
                    updateLengthPrefixed(digest, field.getValue());
                }
                updateLengthPrefixed(digest, "<EOR>");
            }
            byte[] bytes = digest.digest();
            // Each byte becomes two lowercase hex digits, high nibble first, so the 32-byte
            // SHA-256 result becomes 64 characters. Example: byte 0xA7 is 167; 167 >>> 4 = 10
            // gives 'a' and 167 & 0x0f = 7 gives '7'.
            char[] hex = new char[bytes.length * 2];
            final char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < bytes.length; index++) {
                // Masking with 0xff maps the signed byte to 0..255, so the shift brings in no sign
                // bits.
                int value = bytes[index] & 0xff;
                hex[index * 2] = alphabet[value >>> 4];
                hex[index * 2 + 1] = alphabet[value & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException fatal) {
            throw new IllegalStateException("SHA-256 unavailable", fatal);
        }
    }

    /**
     * Writes a 4-byte big-endian length before the UTF-8 bytes, so "ab"+"c" and "a"+"bc" hash
     * differently. Example: "<EOR>" is 5 bytes, so 00 00 00 05 precedes it. The length counts
     * bytes, not chars, and a null value throws from getBytes.
     */
    public static void updateLengthPrefixed(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        digest.update((byte) (length >>> 24));
        digest.update((byte) (length >>> 16));
        digest.update((byte) (length >>> 8));
        digest.update((byte) length);
        digest.update(bytes);
    }

    /** Opens the QRZ session, retrying once after a transient failure. */
    public RuntimeServiceHub connectWithRetry()
            throws UnsupportedEncodingException, GeneralSecurityException, ImportException {
        // Mode 2 only: source must be the QsoSyncManager and stopFlag an AtomicBoolean, or the
        // casts throw.
        QsoSyncManager uploader = (QsoSyncManager) source;
        WorkDbCallable connect = new WorkDbCallable(1, uploader);
        AtomicBoolean stop = (AtomicBoolean) stopFlag;
        Object session;
        try {
            session = connect.call();
        } catch (ImportException error) {
            // Only kind 1 (reported as TRANSIENT by reportFailure) is retried, and only while no
            // stop is requested. The same callable runs a second time, and any failure from it
            // propagates.
            if (error.kind != 1 || stop.get()) {
                throw error;
            }
            ((RuntimeServiceHub) context).logMessage("QRZ_HISTORY|event=RETRY_CONNECTION");
            setStatus("QRZ connection interrupted; retrying once\u2026");
            session = connect.call();
        }
        return (RuntimeServiceHub) session;
    }

    /**
     * Finishes a QRZ history import and reports the totals; a run without
     * entries needing review resets the saved progress.
     */
    public void finishImport(
            RuntimeServiceHub response,
            int importedInSession,
            int checkedInSession,
            int unmatchedInSession,
            String firstFailure
    ) {
        // No unmatched QSOs means the final replay. Stored progress for the response's profile and
        // endpoint is reset in a transaction that must return 1, then the uploader's QRZ state is
        // refreshed. Otherwise progress is left in place. A failed reset throws before running is
        // cleared.
        boolean finalReplay = unmatchedInSession == 0;
        if (finalReplay) {
            QsoSyncManager uploader = (QsoSyncManager) source;
            LocalBookHolder worker = (LocalBookHolder) uploader.lotwSpots;
            ObjectPair target = (ObjectPair) response.target;
            String profile = (String) target.first;
            String endpoint = (String) target.second;
            // Locking the worker serializes the reset with other code that synchronizes on the
            // same holder.
            synchronized (worker) {
                if (((Integer) AdifLotwUtils.runInTransaction(worker.database, false, true,
                        new SyncStatementTask(12, profile, endpoint))).intValue() != 1) {
                    throw new IllegalStateException("QRZ history progress could not be reset.");
                }
            }
            uploader.refreshQrzState();
        }
        ((AtomicBoolean) running).set(false);
        // Example: 40 checked, 35 added and 5 unmatched give "QRZ history import needs review: 40
        // remote QSOs checked, 35 added to the local log. 5 remote QSO(s) need review; first: "
        // followed by firstFailure.
        setStatus("QRZ history import " + (finalReplay
                        ? "complete" : "needs review")
                + ": " + checkedInSession + " remote QSOs checked, "
                + importedInSession + " added to the local log."
                + (finalReplay ? ""
                : " " + unmatchedInSession
                        + " remote QSO(s) need review; first: " + firstFailure));
    }

    /**
     * Logs a failure code and stops the import with a readable message.
     */
    public void reportFailure(Throwable throwable) {
        // Mode 0 logs through the AppSupport host and reports a stop; any other mode logs a
        // pipe-delimited diagnostic and reports a pause. In both branches the user message is the
        // exception message, or the exception's simple class name when the message is null.
        int kind = this.mode;
        Object obj = this.context;
        switch (kind) {
            case 0: {
                AppSupport support = (AppSupport) obj;
                String message = throwable.getMessage() == null
                        ? throwable.getClass().getSimpleName()
                        : throwable.getMessage();
                String entry = CodeUtils.appendExceptionName("CLUBLOG_HISTORY|event=IMPORT_FAILED|error=", throwable);
                ((ClockHost) support.primary).log(entry);
                endWithMessage("ClubLog history import stopped: " + message);
                return;
            }
            default:
                RuntimeServiceHub response = (RuntimeServiceHub) obj;
                // Example: an ImportException of kind 2 whose cause is an IOException logs
                // "QRZ_HISTORY|event=IMPORT_FAILED|error=ImportException|kind=AUTHENTICATION|cause=IOException".
                StringBuilder diagnostic = new StringBuilder()
                        .append("QRZ_HISTORY|event=IMPORT_FAILED|error=")
                        .append(throwable.getClass().getSimpleName());
                if (throwable instanceof ImportException) {
                    String kindName;
                    switch (((ImportException) throwable).kind) {
                        case 1:
                            kindName = "TRANSIENT";
                            break;
                        case 2:
                            kindName = "AUTHENTICATION";
                            break;
                        case 3:
                            kindName = "DUPLICATE";
                            break;
                        case 4:
                            kindName = "PERMANENT";
                            break;
                        case 5:
                            kindName = "MALFORMED";
                            break;
                        case 6:
                            kindName = "LOCAL_DATA";
                            break;
                        // An unknown kind is logged as the literal text "null".
                        default:
                            kindName = "null";
                            break;
                    }
                    diagnostic.append("|kind=")
                            .append(kindName);
                }
                if (throwable.getCause() != null) {
                    diagnostic.append("|cause=")
                            .append(throwable.getCause().getClass().getSimpleName());
                }
                ((RuntimeServiceHub) response.target).logMessage(diagnostic.toString());
                String message = throwable.getMessage() == null
                        ? throwable.getClass().getSimpleName() : throwable.getMessage();
                endWithMessage("QRZ history import paused: " + message
                        + " Progress is saved; use Resume QRZ history to continue.");
                return;
        }
    }

    /** Fetches one QRZ history page, retrying once after a transient failure. */
    public List fetchPage(RuntimeServiceHub response, long cursor) throws ImportException {
        // Uses the same retry rule as connectWithRetry: one retry on kind 1 unless a stop is
        // requested. The same page call is reused, so the retry asks for the same cursor, which is
        // also logged.
        QrzPageCall page = new QrzPageCall(this, response, cursor);
        AtomicBoolean stop = (AtomicBoolean) stopFlag;
        Object rows;
        try {
            rows = page.call();
        } catch (ImportException error) {
            if (error.kind != 1 || stop.get()) {
                throw error;
            }
            ((RuntimeServiceHub) context).logMessage("QRZ_HISTORY|event=RETRY_PAGE|cursor=" + cursor);
            setStatus("QRZ connection interrupted; retrying this page once\u2026");
            rows = page.call();
        }
        return (List) rows;
    }

    public void setStatus(String message) {
        // Mode 0 updates the host status and the panel label if it exists, calling the TextView
        // directly, which Android permits only on the main thread. Other modes store the text and
        // post a UiTask through postToMainThread instead.
        switch (mode) {
            case 0: {
                this.status = message;
                AppSupport support = (AppSupport) context;
                ((ClockHost) support.primary).showStatus(message);
                ClubLogPanel panel = (ClubLogPanel) ((RadioOperatingController) support.secondary).second;
                TextView label = panel.lastView;
                if (label != null) {
                    label.setText(message);
                }
                // The panel's history reloads only when the text contains this phrase, so the
                // ClubLog completion message has to keep it.
                if (message.contains("import complete")) {
                    panel.refreshHistory();
                }
                return;
            }
            default: {
                this.status = message;
                RuntimeServiceHub hub = (RuntimeServiceHub) context;
                UiTask update = new UiTask(8, this, message);
                ((RuntimeServiceHub) hub.target).postToMainThread(update);
                return;
            }
        }
    }

    public void scheduleMerge(
            ExchangeBuilder cursor,
            String batchId,
            int nextOffset,
            int processed,
            int validatedSignature
    ) {
        // A stop request is checked first, so no further task is queued; nextOffset is reported as
        // the number of remote QSOs reached.
        if (((AtomicBoolean) stopFlag).get()) {
            endWithMessage("ClubLog history import stopped by operator after "
                    + nextOffset + " remote QSOs.");
            return;
        }
        // cursor.cache holds the fetched batch. Once nextOffset reaches its size, the completion
        // task is queued instead of another merge step. Example: with 50 entries, nextOffset 50
        // finishes the import.
        int batchSize = ((List) cursor.cache).size();
        ClockHost clock = (ClockHost) ((AppSupport) context).primary;
        if (nextOffset >= batchSize) {
            ClubLogHistoryTask task = new ClubLogHistoryTask(this, cursor, processed);
            // submit returns false while the host is stopping; endWithMessage then clears running,
            // so the import is not left marked active.
            if (!clock.activity.scopedTasks.submit(task, "clublog-history-complete")) {
                endWithMessage("ClubLog history import could not finish while BelleTo is stopping.");
            }
            return;
        }
        ClubLogHistoryImportTask task = new ClubLogHistoryImportTask(
                this, nextOffset, validatedSignature, cursor, batchId, processed);
        if (!clock.activity.scopedTasks.submit(task, "clublog-history-merge")) {
            endWithMessage("ClubLog history import could not continue while BelleTo is stopping.");
        }
    }

    /**
     * Queues the next QRZ history page unless the operator stopped the import.
     */
    public void schedulePage(
            RuntimeServiceHub response,
            long throughInclusive,
            int importedInSession,
            int unmatchedInSession,
            int failedInSession,
            String firstFailure,
            boolean blockedByDifferentProfile
    ) {
        if (((AtomicBoolean) stopFlag).get()) {
            endWithMessage("QRZ history import stopped by operator.");
            return;
        }
        RuntimeServiceHub service = (RuntimeServiceHub) this.context;
        // The page step carries the session totals and first failure forward, so each page
        // continues the same counts.
        PageStep checkpoint = new PageStep(this, response, throughInclusive,
                importedInSession, unmatchedInSession, failedInSession, firstFailure,
                blockedByDifferentProfile);
        // A refused submission ends the import and clears running instead of leaving it waiting.
        if (!((ScopedTasks) ((RuntimeServiceHub) service.target).collaborator).submit(checkpoint, "qrz-history-page")) {
            endWithMessage("QRZ history import could not continue while BelleTo is stopping.");
        }
    }

    /**
     * Mode 1 only: cache must be a MessageSink. Failures from write, including linkage errors, are
     * swallowed, so a warning cannot break the constructor's fallback.
     */
    public void logWarning(String message) {
        try {
            ((MessageSink) cache).write(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Logging failures are ignored.
        }
    }

    public void endWithMessage(String message) {
        // Both modes clear running before reporting, so it is already false when the message is
        // shown. Mode 0 posts a DispatchTask to the host rather than calling setStatus directly.
        switch (mode) {
            case 0: {
                ((AtomicBoolean) running).set(false);
                AppSupport host = (AppSupport) context;
                DispatchTask completion = new DispatchTask(16, this, message);
                ((ClockHost) host.primary).post(completion);
                return;
            }
            default:
                ((AtomicBoolean) running).set(false);
                setStatus(message);
                return;
        }
    }

    /**
     * QRZ mode: as in the ClubLog constructor, the flags start false and the status starts empty;
     * context is the hub used for logging and main-thread posts.
     */
    public HistoryImporter(QsoSyncManager uploader, RuntimeServiceHub services, RuntimeServiceHub callbook) {
        this.mode = 2;
        this.running = new AtomicBoolean();
        this.stopFlag = new AtomicBoolean();
        this.status = "";
        this.source = uploader;
        this.cache = services;
        this.context = callbook;
    }
}
