package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the operator database, the logbook and the activation code: reference
 * lists, SQL placeholders and statement closing.
 */
public final class OperatorUtils {
    /** Marks a slot that has not been given a value yet; null is a value of its own there. */
    public static final Object UNSET = new Object() {
        @Override
        public String toString() {
            return "UNSET";
        }
    };

    private static final double EARTH_RADIUS_KM = 6371.0088;

    /**
     * Instances are the update adapters of the operator database (kinds 2 to 25): the half of an
     * upsert that runs when the insert hits an existing row, and the DAO's timeline and
     * transaction writers. Each statement sets every column in the insert adapter's order and
     * finds the row by the table's key. The key columns reuse the numbered parameters of the SET
     * list (?1, ?2...), so the insert adapter's binding of one entity fills both.
     */
    public final int kind;
    // The insert adapter whose column order the statement follows: one of the two is set.
    private final DatabaseInsertAdapter insertColumns;
    private final LruCache2 cacheColumns;

    public OperatorUtils(int kind) {
        this.kind = kind;
        if (kind < 2 || kind > 25) {
            throw new IllegalArgumentException("No operator update adapter of kind " + kind);
        }
        if (kind <= 18) {
            this.insertColumns = new DatabaseInsertAdapter(INSERT_KINDS[kind - 2]);
            this.cacheColumns = null;
        } else {
            this.insertColumns = null;
            this.cacheColumns = new LruCache2(CACHE_KINDS[kind - 19]);
        }
    }

    // DatabaseInsertAdapter kinds for update kinds 2 to 18, LruCache2 kinds for 19 to 25.
    private static final int[] INSERT_KINDS = {10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 28, 29};
    private static final int[] CACHE_KINDS = {0, 1, 2, 4, 5, 4, 5};

    public final String createQuery() {
        switch (kind) {
            case 2:
                return "UPDATE OR ABORT `watch_rule_cooldowns` SET `ruleId` = ?1,`callsign` = ?2,`lastPresentedAtMillis` = ?3 WHERE `ruleId` = ?1 AND `callsign` = ?2";
            case 3:
                return "UPDATE OR ABORT `operator_station_ignores` SET `callsign` = ?1,`scope` = ?2,`untilMillis` = ?3,`activitySessionId` = ?4 WHERE `callsign` = ?1 AND `scope` = ?2";
            case 4:
                return "UPDATE OR ABORT `operator_cq_candidate_overrides` SET `id` = ?1,`kind` = ?2,`subject` = ?3,`untilMillis` = ?4 WHERE `id` = ?1";
            case 5:
                return "UPDATE OR ABORT `operator_migration_state` SET `id` = ?1,`sourceFingerprint` = ?2 WHERE `id` = ?1";
            case 6:
                return "UPDATE OR ABORT `operator_activity_sessions` SET `id` = ?1,`kind` = ?2,`primaryProgramId` = ?3,`reference` = ?4,`startedAtMillis` = ?5,`endedAtMillis` = ?6,`active` = ?7,`includePotaReferenceInComment` = ?8,`qrzLogbookEnabled` = ?9,`qrzLogbookSelectionSet` = ?10,`clubLogEnabled` = ?11,`lotwEnabled` = ?12,`imported` = ?13 WHERE `id` = ?1";
            case 7:
                return "UPDATE OR ABORT `operator_activation_references` SET `activitySessionId` = ?1,`programId` = ?2,`reference` = ?3,`name` = ?4,`latitude` = ?5,`longitude` = ?6,`jurisdiction` = ?7,`verification` = ?8,`provenance` = ?9,`origin` = ?10,`ordinal` = ?11,`isPrimary` = ?12 WHERE `activitySessionId` = ?1 AND `programId` = ?2 AND `reference` = ?3";
            case 8:
                return "UPDATE OR ABORT `clublog_sync` SET `qsoRecordId` = ?1,`stationCallsign` = ?2,`state` = ?3,`message` = ?4,`uploadAdif` = ?5,`remoteAdif` = ?6,`qsoStartMillis` = ?7,`updatedAtMillis` = ?8 WHERE `qsoRecordId` = ?1 AND `stationCallsign` = ?2";
            case 9:
                return "UPDATE OR ABORT `clublog_history_progress` SET `stationCallsign` = ?1,`accountFingerprint` = ?2,`remoteFingerprint` = ?3,`nextOffset` = ?4 WHERE `stationCallsign` = ?1";
            case 10:
                return "UPDATE OR ABORT `clublog_history_reviews` SET `stationCallsign` = ?1,`remoteFingerprint` = ?2,`accountFingerprint` = ?3,`remoteAdif` = ?4,`reason` = ?5,`recordedAtMillis` = ?6 WHERE `stationCallsign` = ?1 AND `remoteFingerprint` = ?2";
            case 11:
                return "UPDATE OR ABORT `lotw_history_reviews` SET `stationCallsign` = ?1,`accountFingerprint` = ?2,`remoteFingerprint` = ?3,`remoteAdif` = ?4,`reason` = ?5,`recordedAtMillis` = ?6 WHERE `stationCallsign` = ?1 AND `accountFingerprint` = ?2 AND `remoteFingerprint` = ?3";
            case 12:
                return "UPDATE OR ABORT `lotw_sync` SET `qsoRecordId` = ?1,`stationCallsign` = ?2,`state` = ?3,`message` = ?4,`contactJson` = ?5,`remoteAdif` = ?6,`qsoStartMillis` = ?7,`updatedAtMillis` = ?8,`attemptCount` = ?9 WHERE `qsoRecordId` = ?1 AND `stationCallsign` = ?2";
            case 13:
                return "UPDATE OR ABORT `lotw_history_progress` SET `stationCallsign` = ?1,`accountFingerprint` = ?2,`nextDate` = ?3 WHERE `stationCallsign` = ?1";
            case 14:
                return "UPDATE OR ABORT `qrz_logbook_books` SET `bookId` = ?1,`ownerCallsign` = ?2,`name` = ?3,`startDate` = ?4,`endDate` = ?5,`enabled` = ?6,`baselineComplete` = ?7,`validatedAtMillis` = ?8,`lastVerifiedAtMillis` = ?9,`historyNextLogId` = ?10 WHERE `bookId` = ?1";
            case 15:
                return "UPDATE OR ABORT `qrz_logbook_sync` SET `qsoRecordId` = ?1,`bookId` = ?2,`state` = ?3,`remoteLogId` = ?4,`reasonCode` = ?5,`reasonText` = ?6,`uploadAdif` = ?7,`identityJson` = ?8,`remoteAdif` = ?9,`qsoStartMillis` = ?10,`insertAttempted` = ?11,`attemptCount` = ?12,`updatedAtMillis` = ?13 WHERE `qsoRecordId` = ?1 AND `bookId` = ?2";
            case 16:
                return "UPDATE OR ABORT `operator_qso_activity_references` SET `qsoRecordId` = ?1,`side` = ?2,`programId` = ?3,`reference` = ?4,`name` = ?5,`jurisdiction` = ?6,`ordinal` = ?7 WHERE `qsoRecordId` = ?1 AND `side` = ?2 AND `programId` = ?3 AND `reference` = ?4";
            case 17:
                return "UPDATE OR ABORT `operator_runtime_state` SET `id` = ?1,`sessionId` = ?2,`updatedAtMillis` = ?3 WHERE `id` = ?1";
            case 18:
                return "UPDATE OR ABORT `operator_station_state` SET `id` = ?1,`operatingSessionId` = ?2,`callsign` = ?3,`mode` = ?4,`band` = ?5,`state` = ?6,`lastHeardMillis` = ?7,`updatedAtMillis` = ?8,`heardCount` = ?9,`grid` = ?10,`country` = ?11,`states` = ?12,`lastRx` = ?13,`lastTx` = ?14,`psk` = ?15,`pota` = ?16,`lastPotaCqMillis` = ?17,`sota` = ?18,`lastSotaCqMillis` = ?19,`qrz` = ?20,`detailJson` = ?21 WHERE `id` = ?1";
            case 19:
                return "UPDATE OR ABORT `operator_activation_spot_state` SET `activitySessionId` = ?1,`programId` = ?2,`reference` = ?3,`enabled` = ?4,`onAir` = ?5,`lastSuccessMillis` = ?6,`lastSignature` = ?7,`pendingQrtCallsign` = ?8,`pendingQrtFrequencyHz` = ?9,`pendingQrtMode` = ?10 WHERE `activitySessionId` = ?1 AND `programId` = ?2 AND `reference` = ?3";
            case 20:
                return "UPDATE OR ABORT `operator_location_reference_confirmations` SET `locationId` = ?1,`programId` = ?2,`reference` = ?3,`relationship` = ?4,`confirmedAtMillis` = ?5 WHERE `locationId` = ?1 AND `programId` = ?2 AND `reference` = ?3";
            case 21:
                return "UPDATE OR ABORT `operator_pending_qsos` SET `qsoRecordId` = ?1,`importIdentity` = ?2,`entryJson` = ?3,`reason` = ?4,`origin` = ?5,`activitySessionId` = ?6,`createdAtMillis` = ?7 WHERE `qsoRecordId` = ?1";
            case 22:
                // Kinds 22 and 24 write the same table: 22 pairs with the timeline insert, 24 is the
                // DAO's timeline writer.
                return "UPDATE OR ABORT `operator_qso_timelines` SET `qsoRecordId` = ?1,`transactionId` = ?2,`eventsJson` = ?3,`capturedAtMillis` = ?4,`status` = ?5,`recoveryAttempts` = ?6 WHERE `qsoRecordId` = ?1";
            case 23:
                return "UPDATE OR ABORT `operator_qso_transactions` SET `id` = ?1,`operatingSessionId` = ?2,`callsign` = ?3,`mode` = ?4,`band` = ?5,`status` = ?6,`origin` = ?7,`frequencyHz` = ?8,`activityKind` = ?9,`activitySessionId` = ?10,`activityReference` = ?11,`includePotaReferenceInComment` = ?12,`startedMillis` = ?13,`updatedAtMillis` = ?14,`transactionOrder` = ?15,`completedMillis` = ?16,`controllerJson` = ?17,`completedQsoId` = ?18,`logDeleted` = ?19 WHERE `id` = ?1";
            case 24:
                return "UPDATE OR ABORT `operator_qso_timelines` SET `qsoRecordId` = ?1,`transactionId` = ?2,`eventsJson` = ?3,`capturedAtMillis` = ?4,`status` = ?5,`recoveryAttempts` = ?6 WHERE `qsoRecordId` = ?1";
            case 25:
                return "UPDATE OR ABORT `operator_qso_transactions` SET `id` = ?1,`operatingSessionId` = ?2,`callsign` = ?3,`mode` = ?4,`band` = ?5,`status` = ?6,`origin` = ?7,`frequencyHz` = ?8,`activityKind` = ?9,`activitySessionId` = ?10,`activityReference` = ?11,`includePotaReferenceInComment` = ?12,`startedMillis` = ?13,`updatedAtMillis` = ?14,`transactionOrder` = ?15,`completedMillis` = ?16,`controllerJson` = ?17,`completedQsoId` = ?18,`logDeleted` = ?19 WHERE `id` = ?1";
            default:
                throw new IllegalStateException("No operator update adapter of kind " + kind);
        }
    }

    public final void bind(SqlStatement statement, Object entity) {
        if (insertColumns != null) {
            insertColumns.bind(statement, entity);
        } else {
            cacheColumns.bind(statement, entity);
        }
    }

    /** Rewrites the entity's row and returns how many rows changed; a null entity changes none. */
    public final int update(Database connection, Object entity) {
        if (entity == null) {
            return 0;
        }
        SqlStatement statement = connection.prepare(createQuery());
        try {
            bind(statement, entity);
            statement.step();
        } catch (Throwable error) {
            closeFinally(statement, error);
            throw error;
        }
        closeFinally(statement, null);
        SqlStatement changes = connection.prepare("SELECT changes()");
        int changed;
        try {
            changes.step();
            changed = (int) changes.getLong(0);
        } catch (Throwable error) {
            closeFinally(changes, error);
            throw error;
        }
        closeFinally(changes, null);
        return changed;
    }

    /** Rewrites each entity's row in turn and returns the rows changed in all; null skips none. */
    public final int handleAll(Database connection, Iterable entities) {
        if (entities == null) {
            return 0;
        }
        int changed = 0;
        for (Object entity : entities) {
            changed += update(connection, entity);
        }
        return changed;
    }

    /** The timeline writer's name for update (ReplyMapper). */
    public final int write(Database connection, Object entity) {
        return update(connection, entity);
    }

    /** Appends count "?" placeholders separated by commas, as in "?,?,?" for 3. */
    public static void appendPlaceholders(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            builder.append('?');
            if (i < count - 1) {
                builder.append(',');
            }
        }
    }

    /**
     * Reads every column pair of a PRAGMA foreign_key_list result, sorted by constraint id and
     * position. The caller resets the statement afterwards for its pass over the constraints.
     */
    public static List<MemberRow> readRouteSegments(SqlStatement statement) {
        int idIndex = AdifLotwUtils.columnIndexOf(statement, "id");
        int seqIndex = AdifLotwUtils.columnIndexOf(statement, "seq");
        int fromIndex = AdifLotwUtils.columnIndexOf(statement, "from");
        int toIndex = AdifLotwUtils.columnIndexOf(statement, "to");
        ArrayList<MemberRow> rows = new ArrayList<>();
        while (statement.moveNext()) {
            rows.add(new MemberRow((int) statement.getLong(idIndex), (int) statement.getLong(seqIndex),
                    statement.getString(fromIndex), statement.getString(toIndex)));
        }
        java.util.Collections.sort(rows);
        return rows;
    }

    /**
     * Reads one index's columns and their sort orders from PRAGMA index_xinfo, in index order.
     * The rowid entry (cid below 0) is skipped. Null when the result lacks an expected column, so
     * the caller drops the whole index set rather than keep a partial one.
     */
    public static IndexInfo readIndexColumns(Database database, String name, boolean unique) {
        SqlStatement statement = database.query("PRAGMA index_xinfo(`" + name + "`)");
        Throwable failure = null;
        try {
            int seqIndex = AdifLotwUtils.columnIndexOf(statement, "seqno");
            int cidIndex = AdifLotwUtils.columnIndexOf(statement, "cid");
            int nameIndex = AdifLotwUtils.columnIndexOf(statement, "name");
            int descIndex = AdifLotwUtils.columnIndexOf(statement, "desc");
            if (seqIndex == -1 || cidIndex == -1 || nameIndex == -1 || descIndex == -1) {
                return null;
            }
            java.util.TreeMap<Integer, String> columns = new java.util.TreeMap<>();
            java.util.TreeMap<Integer, String> orders = new java.util.TreeMap<>();
            while (statement.moveNext()) {
                if ((int) statement.getLong(cidIndex) < 0) {
                    continue;
                }
                int seq = (int) statement.getLong(seqIndex);
                columns.put(seq, statement.getString(nameIndex));
                orders.put(seq, statement.getLong(descIndex) > 0L ? "DESC" : "ASC");
            }
            return new IndexInfo(name, unique, new ArrayList<>(columns.values()), new ArrayList<>(orders.values()));
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            closeFinally(statement, failure);
        }
    }

    /**
     * Closes the statement after its work. When the work already failed with cause, a failure to
     * close is added to cause as suppressed, so the caller rethrows the first error.
     */
    public static void closeFinally(AutoCloseable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    /**
     * Splits a reference list on commas and whitespace, uppercases each entry with a fixed locale
     * and drops blanks and repeats, keeping first-seen order: " us-1, US-1 k-2" gives [US-1, K-2].
     */
    public static ArrayList<String> parseCallsigns(String value) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (value != null) {
            for (String part : value.split("[,\\s]+")) {
                String clean = part.trim().toUpperCase(Locale.US);
                if (!clean.isEmpty()) {
                    unique.add(clean);
                }
            }
        }
        return new ArrayList<>(unique);
    }

    /** The canonical text of a reference list: its entries joined by commas, "" when empty. */
    /**
     * A timeline rebuilt from its transaction's stored events, oldest first: the events become
     * its JSON (id, timestampMillis, direction, text per event) and it is READY again. Attempts
     * and capture time are kept.
     */
    public static TimelineRecord rebuildTimeline(TimelineRecord timeline, ArrayList events) throws JSONException {
        org.json.JSONArray json = new org.json.JSONArray();
        for (Object item : events) {
            ActivityEvent event = (ActivityEvent) item;
            json.put(new JSONObject()
                    .put("id", event.id)
                    .put("timestampMillis", event.timestampMillis)
                    .put("direction", event.direction == null ? "" : event.direction)
                    .put("text", event.text == null ? "" : event.text));
        }
        return new TimelineRecord(timeline.recoveryAttempts, timeline.capturedAtMillis, timeline.qsoRecordId,
                timeline.transactionId, json.toString(), "READY");
    }

    /**
     * The stored timeline updated by a newer one of the same transaction: events of both, each
     * event id once (the stored copy wins) in time order, the newer status, the later capture
     * time and the stored attempt count.
     */
    public static TimelineRecord mergeTimeline(TimelineRecord current, TimelineRecord desired) throws JSONException {
        LinkedHashMap<Long, JSONObject> byId = new LinkedHashMap<>();
        for (String eventsJson : new String[] {current.eventsJson, desired.eventsJson}) {
            if (eventsJson == null || eventsJson.isEmpty()) {
                continue;
            }
            org.json.JSONArray json = new org.json.JSONArray(eventsJson);
            for (int i = 0; i < json.length(); i++) {
                JSONObject event = json.getJSONObject(i);
                byId.putIfAbsent(event.getLong("id"), event);
            }
        }
        ArrayList<JSONObject> merged = new ArrayList<>(byId.values());
        merged.sort((a, b) -> Long.compare(a.optLong("timestampMillis"), b.optLong("timestampMillis")));
        org.json.JSONArray json = new org.json.JSONArray();
        for (JSONObject event : merged) {
            json.put(event);
        }
        return new TimelineRecord(current.recoveryAttempts, Math.max(current.capturedAtMillis, desired.capturedAtMillis),
                current.qsoRecordId, current.transactionId, json.toString(), desired.status);
    }

    /**
     * The timeline to store for a QSO just written: the transaction of the operating snapshot whose
     * session logged this entry, with that session's history lines as its events. An event's id is
     * its place in the session's history, which only grows, so a line keeps its id in every later
     * snapshot and mergeTimeline adds only the new ones. A completed session's timeline is READY; one
     * still running is PENDING, for recovery to rebuild from the stored events. Null when no session
     * of the snapshot logged the entry.
     */
    public static TimelineRecord timelineFor(QsoRecord2 entry, String stableQsoId, ActivityLog state) throws JSONException {
        for (Object item : state.history) {
            CallHistoryEntry transaction = (CallHistoryEntry) item;
            if (transaction == null || transaction.session == null) {
                continue;
            }
            QsoRecord2 logged = transaction.session.logEntry;
            if (logged == null || (logged != entry && !logged.recordId.equals(entry.recordId))) {
                continue;
            }
            QsoTimeline timeline = QsoTimeline.of(transaction.sessionId, new QsoControllerState(transaction.session));
            org.json.JSONArray json = new org.json.JSONArray();
            long id = 1L;
            for (Object line : timeline.events) {
                ActivityEvent event = (ActivityEvent) line;
                json.put(new JSONObject()
                        .put("id", id++)
                        .put("timestampMillis", event.timestampMillis)
                        .put("direction", event.direction == null ? "" : event.direction)
                        .put("text", event.text == null ? "" : event.text));
            }
            String status = timeline.outcome == ProgressState2.COMPLETED ? "READY" : "PENDING";
            return new TimelineRecord(0, state.time, stableQsoId, transaction.sessionId, json.toString(), status);
        }
        return null;
    }

    public static String normalizeCallsigns(String value) {
        return String.join(",", parseCallsigns(value));
    }

    public static List<String> splitReferences(String value) {
        return parseCallsigns(value);
    }

    public static List<String> parseReferences(String value) {
        return parseCallsigns(value);
    }

    public static ArrayList<String> parseCalls(String value) {
        return parseCallsigns(value);
    }

    /** The free-form extras of a record, split like a reference list. */
    public static List<String> splitList(String value) {
        return parseCallsigns(value);
    }

    /** The first entry of a list, or "" when there is none. */
    public static String firstCallsign(String value) {
        ArrayList<String> values = parseCallsigns(value);
        return values.isEmpty() ? "" : values.get(0);
    }

    public static String normalizeReference(String value) {
        return normalizeCallsigns(value);
    }

    /** A reference read from a stored signature: trimmed and uppercased, "" for null. */
    public static String cleanReference(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * The QSO completion estimate for a station the operator is looking at (the long-press
     * details): its decode and, when heard separately, its latest spot with a grid on the current
     * band make the summary that Operator.estimate reads. The SNR is the newer of the two reports,
     * the report count how many of them there are, and the station counts as recently heard within
     * one two-minute window of now. No grid, no estimate.
     */
    public static QsoLikelihood estimateChance(Candidate candidate, String grid, Band band,
            PredictionContext context, Candidate spot, long now) {
        if (candidate == null || grid == null || grid.trim().isEmpty()) {
            return QsoLikelihood.EMPTY;
        }
        Candidate latest = spot != null && spot.timestamp > candidate.timestamp ? spot : candidate;
        int reports = spot != null && spot != candidate ? 2 : 1;
        boolean calling = candidate.kind == CallType.CQ;
        boolean recent = now - latest.timestamp <= 120_000L;
        SpotSummary summary = new SpotSummary(candidate.callsign, latest.timestamp, band, candidate.kind,
                candidate.mode, latest.primaryScore, latest.secondaryScore, 0, candidate.callsign, "", null, "",
                candidate.reference, grid.trim(), reports, reports, latest.primaryScore, 0.0, calling, recent,
                false, false, "", 0L, null, 0);
        return Operator.estimate(summary, band, context, now);
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /** Great-circle distance in kilometres between two points, by the haversine formula. */
    public static double greatCircleDistance(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * The PSK Reporter report in which the candidate's station heard our call, taken from the
     * latest report the station summary carries (SpotSummary.location): only while it is still
     * current at nowMillis and, when a band is given, on that band. Null when there is no such
     * report, so the row shows no "heard you" mark.
     */
    public static PskReport findRecentCandidate(SpotSummary summary, Candidate candidate, String stationCallsign,
                                                Band band, long nowMillis) {
        if (summary == null || candidate == null) {
            return null;
        }
        SpotMessage report = summary.location;
        if (report == null || nowMillis >= report.expiresMillis) {
            return null;
        }
        // A direct report: the candidate is the receiver and the station it heard is us.
        if (!BelletoUtils.sameCallsign(report.reporter, candidate.callsign)
                || !BelletoUtils.sameCallsign(report.sender, stationCallsign)) {
            return null;
        }
        if (band != null && report.frequencyHz > 0L && !band.contains(report.frequencyHz)) {
            return null;
        }
        return new PskReport(report.reporter, report.grid, report.frequencyHz, report.snr, report.mode,
                report.timeMillis);
    }

    /** Builds a model through its public no-argument constructor. */
    public static ResourceOwner newInstanceOf(Class modelClass) {
        try {
            return (ResourceOwner) modelClass.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }

    /**
     * Folds the records of one location into its first record, in place. Alias resolution can
     * turn several catalog rows into the same location; the later copies' references are added
     * to the first copy's (each program and reference once, in the order met) and the copies are
     * dropped. The list keeps the order of the first copies.
     */
    public static void mergeDuplicateQsos(ArrayList<ActivationRecord> records) {
        LinkedHashMap<String, ArrayList<ActivationRecord>> byLocation = new LinkedHashMap<>();
        for (ActivationRecord record : records) {
            byLocation.computeIfAbsent(record.locationId, key -> new ArrayList<>()).add(record);
        }
        if (byLocation.size() == records.size()) {
            return;
        }
        ArrayList<ActivationRecord> merged = new ArrayList<>(byLocation.size());
        for (ArrayList<ActivationRecord> copies : byLocation.values()) {
            ActivationRecord first = copies.get(0);
            if (copies.size() == 1) {
                merged.add(first);
                continue;
            }
            ArrayList references = new ArrayList();
            HashSet<String> seen = new HashSet<>();
            for (ActivationRecord copy : copies) {
                for (Object item : copy.references) {
                    ActivationReference source = ((ScoredCandidate) item).source;
                    String key = (source.program == null ? "" : source.program.id) + '\0' + source.reference;
                    if (seen.add(key)) {
                        references.add(item);
                    }
                }
            }
            merged.add(new ActivationRecord(first.id, first.name, first.locationType, first.latitude,
                    first.longitude, first.distanceKm, references));
        }
        records.clear();
        records.addAll(merged);
    }

    /**
     * A queued station counts as stale once two of its mode's slots have passed without a decode
     * from it; one never heard is stale. Fresh stations rank ahead of stale ones in the queue.
     */
    public static boolean isStaleRecord(RadioQso qso, long nowMs) {
        if (qso.lastHeardTime <= 0L) {
            return true;
        }
        FtMode mode = qso.ftMode == null ? FtMode.FT8 : qso.ftMode;
        return nowMs - qso.lastHeardTime > 2L * mode.slotMillis;
    }

    /**
     * Lists devices through one probe for a report or a device check. The result holds the list in
     * primary (empty on failure) and the error text in secondary, empty when the list loaded. A
     * null probe means the system service was unavailable.
     */
    public static AppSupport loadDeviceList(String label, ProbeTask probe) {
        if (probe == null) {
            return new AppSupport(new ArrayList(), label + " service unavailable");
        }
        try {
            ArrayList devices = probe.run();
            return new AppSupport(devices == null ? new ArrayList() : devices, "");
        } catch (RuntimeException | LinkageError failure) {
            String message = failure.getMessage();
            return new AppSupport(new ArrayList(), label + " device list failed: "
                    + (message == null || message.isEmpty() ? failure.getClass().getSimpleName() : message));
        }
    }

    /** A queued record is expired once it was last updated before the cutoff. */
    public static boolean isExpired(QsoRecord record, long cutoffMillis) {
        return Math.max(record.startedMillis, record.lastUpdatedMillis) < cutoffMillis;
    }

    /** A station is expired once its latest message came before the cutoff. */
    public static boolean isExpired(RadioQso qso, long cutoffMillis) {
        return qso.latestTimeMillis < cutoffMillis;
    }

    /** The key by which imported QSOs are judged duplicates of each other. */
    public static String qsoKey(QsoRecord2 qso) {
        return qso.dedupeKey();
    }

    /**
     * The activation's references as JSON objects, in list order, with the same keys the saved
     * instance state uses for them.
     */
    public static List<JSONObject> toJsonList(List references) throws JSONException {
        ArrayList<JSONObject> result = new ArrayList<>(references == null ? 0 : references.size());
        if (references == null) {
            return result;
        }
        for (Object item : references) {
            ActivationReference reference = (ActivationReference) item;
            JSONObject json = new JSONObject();
            json.put("program", reference.program == null ? "" : reference.program.id);
            json.put("reference", reference.reference);
            json.put("name", reference.label);
            json.put("latitude", reference.latitude);
            json.put("longitude", reference.longitude);
            json.put("jurisdiction", reference.gridSquare);
            json.put("verification", reference.verification == null ? "" : reference.verification.name());
            json.put("provenance", reference.note);
            json.put("origin", reference.source == null ? "" : reference.source.name());
            json.put("ordinal", reference.order);
            result.add(json);
        }
        return result;
    }

    /**
     * The content rules of a staged operator database backup: schema version, required tables
     * and columns, and the row and size limits of that version. Throws when the copy breaks one.
     */
    public static void checkBackupContents(File source) {
        QsoLogRepository.checkSchemaVersion(source);
    }

    /** A backup migrated to this app version must pass the same full check as a restore source. */
    public static void validateBackup(File backup) {
        QsoLogRepository.checkSchemaVersion(backup);
    }

    /** What keeps a QSO out of the log: the reasons it breaks the minimum log contract, if any. */
    public static List<String> validationErrors(QsoRecord2 qso, long nowMs) {
        return (List<String>) AdifParser.validate(qso, nowMs);
    }

    /**
     * Judges an imported QSO against the stored QSOs of its start second: 4 when its record id
     * belongs to a different contact, 3 when several stored QSOs are the same contact, 2 for one
     * (a duplicate, returned as the value), else 1 (new). Records are the same contact when their
     * import identities (call, start second, mode and band) agree; a record listed twice counts
     * once.
     */
    public static QsoLoadResult classifyMatch(QsoRecord2 candidate, ArrayList matches) {
        String identity = candidate.importIdentity();
        QsoRecord2 idHolder = null;
        ArrayList<QsoRecord2> sameContact = new ArrayList<>();
        HashSet<String> seenIds = new HashSet<>();
        for (Object item : matches) {
            QsoRecord2 stored = (QsoRecord2) item;
            if (stored == null || !seenIds.add(String.valueOf(stored.recordId))) {
                continue;
            }
            if (stored.importIdentity().equals(identity)) {
                sameContact.add(stored);
            } else if (stored.recordId != null && stored.recordId.equals(candidate.recordId)) {
                idHolder = stored;
            }
        }
        if (idHolder != null) {
            return new QsoLoadResult(4, idHolder);
        }
        if (sameContact.size() > 1) {
            return new QsoLoadResult(3, sameContact);
        }
        if (sameContact.size() == 1) {
            return new QsoLoadResult(2, sameContact.get(0));
        }
        return new QsoLoadResult(1, null);
    }
}
