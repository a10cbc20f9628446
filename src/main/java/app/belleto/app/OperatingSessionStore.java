/*
 * Saves an operating session as one JSON object and restores it only while it is recent.
 * `serialize` writes settings, radio state, local transmissions, pending logs, activity and a
 * resumable QSO. `readRecent` loads the file, checks schema range and age, and then `fromJson`
 * fills a `Builder` whose `build` hands it to the `Snapshot` constructor, which replaces nulls and
 * negative counts with defaults. Unknown enum names either fall back to defaults or drop the
 * entry, so older or partial files still load. The result comes back wrapped in a `RestorePlan`,
 * which answers the caller's restore questions.
 */
package app.belleto.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OperatingSessionStore {
    /**
     * Stamped on every write; `readRecent` accepts any schema from 1 up to this value, and a file
     * without a schema key counts as schema 1.
     */
    private static final int CURRENT_SCHEMA = 5;

    /**
     * Returns null when the file is absent, the schema is out of range or the save time fails the
     * age checks; a malformed file makes the `JSONObject` constructor throw instead. Example: now
     * 10000, saved 4000, maximum 5000 gives age 6000, so null; saved 6000 gives age 4000 and a
     * plan.
     */
    RestorePlan readRecent(File file, long nowMillis, long maximumAgeMillis) throws Exception {
        if (file == null || !file.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // `readLine` strips line breaks and the lines are joined with nothing between them;
            // output from `serialize` is a single line with newlines inside strings escaped, so
            // that text round-trips unchanged.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        JSONObject json = new JSONObject(text.toString());
        int schema = json.optInt("schema", 1);
        if (schema < 1 || schema > CURRENT_SCHEMA) {
            return null;
        }
        long savedAtMillis = json.optLong("savedAtMillis", 0L);
        long age = nowMillis - savedAtMillis;
        // A missing or non-positive save time is rejected, and so is a clock earlier than the save
        // time. An age exactly equal to the maximum is still accepted.
        if (savedAtMillis <= 0L || nowMillis < savedAtMillis || age > maximumAgeMillis) {
            return null;
        }
        return new RestorePlan(fromJson(json));
    }

    /**
     * Exposes the schema version that the writer stamps, so callers can compare it without parsing
     * a file.
     */
    int schema() {
        return CURRENT_SCHEMA;
    }

    /**
     * The snapshot must not be null. Its `pendingQsoLogsJson` must parse as a JSON array, or the
     * `JSONArray` constructor throws and nothing is returned.
     */
    String serialize(Snapshot value) throws Exception {
        if (value == null) {
            throw new IllegalArgumentException("Session snapshot is required.");
        }
        JSONObject json = new JSONObject();
        json.put("schema", CURRENT_SCHEMA);
        json.put("savedAtMillis", value.savedAtMillis);
        json.put("savedAtUtc", value.savedAtUtc);
        writeSettings(json, value.settings);
        json.put("radioFrequencyHz", value.radioFrequencyHz);
        json.put("radioSession", value.radioSession);
        json.put("autoCqStopReason", value.autoCqStopReason);
        json.put("queueSummary", value.queueSummary);
        json.put("decodeHistory", value.decodeHistory);
        json.put("localTransmissions", localTransmissionsJson(value.localTransmissions));
        json.put("loggedQsoCount", value.loggedQsoCount);
        // The logs are embedded as a real array, not as a string; `fromJson` turns them back into
        // text and `RestorePlan.pendingQsoLogs` parses them again.
        json.put("pendingQsoLogs", new JSONArray(value.pendingQsoLogsJson));
        json.put("activity", activityJson(value.activity, value.activityQsoCount));
        // A QSO that is not resumable is left out entirely, so reading this file back gives a null
        // `qso`.
        if (value.qso != null && value.qso.resumable()) {
            json.put("qso", qsoJson(value.qso));
        }
        return json.toString();
    }

    /**
     * Each key is optional and has its own default. Everything passes through `Builder` and the
     * `Snapshot` constructor, so the same normalization applies as for live data.
     */
    private Snapshot fromJson(JSONObject json) {
        Builder value = new Builder();
        value.savedAtMillis = json.optLong("savedAtMillis", 0L);
        value.savedAtUtc = json.optString("savedAtUtc", "");
        value.settings = readSettings(json);
        value.radioFrequencyHz = json.optLong("radioFrequencyHz", 0L);
        value.radioSession = json.optString("radioSession", "");
        value.autoCqStopReason = json.optString("autoCqStopReason", "");
        value.queueSummary = json.optString("queueSummary", "");
        value.decodeHistory = json.optString("decodeHistory", "");
        value.localTransmissions = readLocalTransmissions(json.optJSONArray("localTransmissions"));
        value.loggedQsoCount = json.optInt("loggedQsoCount", 0);
        JSONArray pending = json.optJSONArray("pendingQsoLogs");
        value.pendingQsoLogsJson = pending == null ? "[]" : pending.toString();
        JSONObject activity = json.optJSONObject("activity");
        value.activity = readActivity(activity);
        // The count comes from the activity object even when `readActivity` has turned an inactive
        // entry into a normal session.
        value.activityQsoCount = activity != null ? activity.optInt("qsoCount", 0) : 0;
        value.qso = readQso(json.optJSONObject("qso"));
        return value.build();
    }

    private static void writeSettings(
            JSONObject json,
            OperatingSettingsStore.SessionSettings value) throws Exception {
        json.put("stationCallsign", value.callsign);
        json.put("stationGrid", value.grid);
        json.put("stationJurisdiction", value.jurisdiction);
        // Enums are stored by name. `readSettings` maps them back through `fromStored` and
        // `enumValue`, so a renamed constant falls back to a default rather than failing the load.
        json.put("operatingMode", value.operatingMode.name());
        json.put("digitalMode", value.digitalMode.name());
        json.put("txOffsetHz", value.txOffsetHz);
        json.put("txOffsetLocked", value.txOffsetLocked);
        json.put("cqWatchdogLimit", value.cqWatchdog);
        json.put("messageRetryLimit", value.messageRetry);
    }

    /**
     * Missing keys take these literal defaults: offset 1500 Hz, offset locked, watchdog 20, retry
     * 7. The operating mode defaults to the HUNTER name, and an unknown or absent digital mode
     * becomes FT8.
     */
    private static OperatingSettingsStore.SessionSettings readSettings(JSONObject json) {
        return new OperatingSettingsStore.SessionSettings(
                json.optString("stationCallsign", ""),
                json.optString("stationGrid", ""),
                json.optString("stationJurisdiction", ""),
                OperatingMode.fromStored(json.optString(
                        "operatingMode",
                        OperatingMode.HUNTER.name())),
                enumValue(DigitalMode.class, json.optString("digitalMode", ""), DigitalMode.FT8),
                json.optInt("txOffsetHz", 1500),
                json.optBoolean("txOffsetLocked", true),
                json.optInt("cqWatchdogLimit", 20),
                json.optInt("messageRetryLimit", 7));
    }

    /**
     * `active` decides everything on read. When it is false, `readActivity` ignores kind, id,
     * reference and start time.
     */
    private static JSONObject activityJson(ActivitySession activity, int count) throws Exception {
        JSONObject json = new JSONObject();
        json.put("active", activity.isActive());
        json.put("kind", activity.kind.name());
        json.put("id", activity.id);
        json.put("reference", activity.reference);
        json.put("startMillis", activity.startedAtMillis);
        json.put("qsoCount", count);
        return json;
    }

    /**
     * Keeps only non-null spots marked as locally transmitted. Null callsigns are written as empty
     * strings, so the reader's non-empty check on `myCallsign` rejects them.
     */
    private static JSONArray localTransmissionsJson(List<DecodedSpot> transmissions)
            throws Exception {
        JSONArray values = new JSONArray();
        if (transmissions == null) {
            return values;
        }
        for (DecodedSpot transmission : transmissions) {
            if (transmission == null || !transmission.locallyTransmitted) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("mode", transmission.mode.name());
            json.put("timestampMillis", transmission.timestampMillis);
            json.put("audioFrequency", transmission.audioFrequency);
            json.put("message", transmission.message);
            json.put("txSlotParity", transmission.txSlotParity.name());
            json.put("myCallsign", clean(transmission.callsign));
            json.put("targetCallsign", clean(transmission.addressedCallsign));
            values.put(json);
        }
        return values;
    }

    /**
     * Skips entries that are not objects, or that lack a known mode or parity, a message or
     * `myCallsign`. The timestamp and audio frequency are clamped at zero, so a stored -20 Hz is
     * restored as 0.
     */
    private static List<DecodedSpot> readLocalTransmissions(JSONArray values) {
        if (values == null || values.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList<DecodedSpot> transmissions = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject json = values.optJSONObject(index);
            if (json == null) {
                continue;
            }
            DigitalMode mode = enumValue(DigitalMode.class, json.optString("mode", ""), null);
            SlotParity parity = enumValue(
                    SlotParity.class,
                    json.optString("txSlotParity", ""),
                    null);
            String message = clean(json.optString("message", ""));
            String myCallsign = clean(json.optString("myCallsign", ""));
            if (mode == null || parity == null || message.isEmpty() || myCallsign.isEmpty()) {
                continue;
            }
            transmissions.add(DecodedSpot.localTransmission(
                    mode,
                    Math.max(0L, json.optLong("timestampMillis", 0L)),
                    Math.max(0, json.optInt("audioFrequency", 0)),
                    message,
                    parity,
                    myCallsign,
                    json.optString("targetCallsign", "")));
        }
        // Returns an unmodifiable list. An empty or absent array gives the shared empty list
        // instead.
        return Collections.unmodifiableList(transmissions);
    }

    /**
     * A missing or inactive entry, or one that `ActivitySession.start` rejects with
     * `IllegalArgumentException`, becomes a normal session rather than failing the whole restore.
     */
    private static ActivitySession readActivity(JSONObject json) {
        if (json == null || !json.optBoolean("active", false)) {
            return ActivitySession.normal();
        }
        try {
            return ActivitySession.start(
                    ActivityKind.fromStored(json.optString("kind", ActivityKind.NORMAL.name())),
                    json.optString("reference", ""),
                    json.optLong("startMillis", 0L),
                    json.optString("id", ""));
        } catch (IllegalArgumentException ignored) {
            return ActivitySession.normal();
        }
    }

    /**
     * Null `sourceMode`, `targetReceiveSlot` and `retryAwaitingPhase` are written as empty
     * strings. `readQso` turns those back into null through `enumValue`'s null fallback, so the
     * round trip keeps them null.
     */
    private static JSONObject qsoJson(QsoWorkflowCoordinator.SessionState state) throws Exception {
        QsoController.StateSnapshot qso = state.controller;
        JSONObject json = new JSONObject();
        json.put("activeStartMillis", state.activeStartMillis);
        json.put("sourceMode", state.sourceMode == null ? "" : state.sourceMode.name());
        json.put("activeAlreadyWorked", state.activeAlreadyWorked);
        json.put("myCallsign", qso.myCallsign);
        json.put("myGrid", qso.myGrid);
        json.put("targetCallsign", qso.targetCallsign);
        json.put("targetGrid", qso.targetGrid);
        json.put("receivedReport", qso.receivedReport);
        json.put("remoteReport", qso.remoteReport);
        json.put("targetAudioFrequency", qso.targetAudioFrequency);
        json.put("targetReceiveSlot", qso.targetReceiveSlot == null
                ? "" : qso.targetReceiveSlot.name());
        json.put("phase", qso.phase.name());
        json.put("activatorRole", qso.activatorRole);
        json.put("receivedRr73", qso.receivedRr73);
        json.put("retryMessage", qso.retryMessage);
        json.put("retryAwaitingPhase", qso.retryAwaitingPhase == null
                ? "" : qso.retryAwaitingPhase.name());
        json.put("retrySentCount", qso.retrySentCount);
        json.put("completedSteps", enumJson(qso.completedSteps));
        json.put("skippedSteps", enumJson(qso.skippedSteps));
        return json;
    }

    /**
     * Returns null when no QSO key was saved. Otherwise missing fields default to audio 1500 Hz,
     * phase IDLE, start time -1 and no source mode.
     */
    private static QsoWorkflowCoordinator.SessionState readQso(JSONObject json) {
        if (json == null) {
            return null;
        }
        QsoController.StateSnapshot controller = new QsoController.StateSnapshot(
                json.optString("myCallsign", ""),
                json.optString("myGrid", ""),
                json.optString("targetCallsign", ""),
                json.optString("targetGrid", ""),
                json.optString("receivedReport", ""),
                json.optString("remoteReport", ""),
                json.optInt("targetAudioFrequency", 1500),
                enumValue(
                        SlotParity.class,
                        json.optString("targetReceiveSlot", ""),
                        null),
                enumValue(QsoPhase.class, json.optString("phase", ""), QsoPhase.IDLE),
                json.optBoolean("activatorRole", false),
                json.optBoolean("receivedRr73", false),
                json.optString("retryMessage", ""),
                enumValue(
                        QsoPhase.class,
                        json.optString("retryAwaitingPhase", ""),
                        null),
                json.optInt("retrySentCount", 0),
                enumSet(QsoExchangeStep.class, json.optJSONArray("completedSteps")),
                enumSet(QsoExchangeStep.class, json.optJSONArray("skippedSteps")));
        return new QsoWorkflowCoordinator.SessionState(
                controller,
                json.optLong("activeStartMillis", -1L),
                enumValue(OperatingMode.class, json.optString("sourceMode", ""), null),
                json.optBoolean("activeAlreadyWorked", false));
    }

    /**
     * Writes each constant's name in iteration order; a null iterable gives an empty array.
     */
    private static JSONArray enumJson(Iterable<? extends Enum<?>> values) {
        JSONArray json = new JSONArray();
        if (values != null) {
            for (Enum<?> value : values) {
                json.put(value.name());
            }
        }
        return json;
    }

    /**
     * Names that do not match a constant are dropped silently. For example, `["UNKNOWN", "X"]`,
     * where only X exists, yields the set {X}; a null array gives an empty set.
     */
    private static <E extends Enum<E>> EnumSet<E> enumSet(Class<E> type, JSONArray json) {
        EnumSet<E> values = EnumSet.noneOf(type);
        if (json == null) {
            return values;
        }
        for (int index = 0; index < json.length(); index++) {
            E value = enumValue(type, json.optString(index, ""), null);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * A null text is passed to `Enum.valueOf` as an empty string, which matches no constant. Null
     * and unknown names therefore both return the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String text, E fallback) {
        try {
            return Enum.valueOf(type, text == null ? "" : text);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Restores the saved state into a fresh, throwaway controller, so the summary can be shown
     * before any live controller is touched.
     */
    private static String summary(QsoWorkflowCoordinator.SessionState state, int retryLimit) {
        QsoController preview = new QsoController();
        preview.restore(state.controller);
        return preview.summary(retryLimit);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }

    /**
     * Applies the same filter as `localTransmissionsJson` and wraps a new list, so later changes
     * to the caller's list do not show in the snapshot.
     */
    private static List<DecodedSpot> immutableLocalTransmissions(List<DecodedSpot> transmissions) {
        if (transmissions == null || transmissions.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<DecodedSpot> retained = new ArrayList<>();
        for (DecodedSpot transmission : transmissions) {
            if (transmission != null && transmission.locallyTransmitted) {
                retained.add(transmission);
            }
        }
        return Collections.unmodifiableList(retained);
    }

    /**
     * Holds a snapshot that passed the schema and age checks, so a caller can inspect it before
     * deciding whether to apply it.
     */
    static final class RestorePlan {
        final Snapshot snapshot;

        RestorePlan(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        long savedAtMillis() {
            return snapshot.savedAtMillis;
        }

        /**
         * Without a QSO or controller, this returns a fixed placeholder instead of building a
         * preview controller.
         */
        String qsoSummary(int retryLimit) {
            return snapshot.qso == null || snapshot.qso.controller == null
                    ? "QSO: no target"
                    : OperatingSessionStore.summary(snapshot.qso, retryLimit);
        }

        boolean hasActivation() {
            return snapshot.activity.isActive();
        }

        boolean hasResumableQso() {
            return snapshot.qso != null && snapshot.qso.resumable();
        }

        /**
         * Parses the stored text again on each call, so every caller gets its own array.
         * Unparseable text gives an empty array instead of an exception.
         */
        JSONArray pendingQsoLogs() {
            try {
                return new JSONArray(snapshot.pendingQsoLogsJson);
            } catch (Exception ignored) {
                return new JSONArray();
            }
        }
    }

    /**
     * Mutable, field-by-field staging for a snapshot, with defaults set here. `build` can be
     * called more than once, and each call normalizes the current values into a new `Snapshot`.
     */
    static final class Builder {
        long savedAtMillis;
        String savedAtUtc = "";
        OperatingSettingsStore.SessionSettings settings =
                OperatingSettingsStore.SessionSettings.defaults();
        long radioFrequencyHz;
        String radioSession = "";
        String autoCqStopReason = "";
        String queueSummary = "";
        String decodeHistory = "";
        List<DecodedSpot> localTransmissions = Collections.emptyList();
        int loggedQsoCount;
        String pendingQsoLogsJson = "[]";
        ActivitySession activity = ActivitySession.normal();
        int activityQsoCount;
        QsoWorkflowCoordinator.SessionState qso;

        Snapshot build() {
            return new Snapshot(this);
        }
    }

    /**
     * Read-only view of one saved session. The fields are final and the transmissions list is
     * unmodifiable, but contained objects such as `qso` are shared references.
     */
    static final class Snapshot {
        final long savedAtMillis;
        final String savedAtUtc;
        final OperatingSettingsStore.SessionSettings settings;
        final long radioFrequencyHz;
        final String radioSession;
        final String autoCqStopReason;
        final String queueSummary;
        final String decodeHistory;
        final List<DecodedSpot> localTransmissions;
        final int loggedQsoCount;
        final String pendingQsoLogsJson;
        final ActivitySession activity;
        final int activityQsoCount;
        final QsoWorkflowCoordinator.SessionState qso;

        /**
         * Null strings become empty and null settings or activity become defaults. Negative
         * frequency and counts are clamped to zero, so a logged count of -3 is stored as 0. `qso`
         * is kept as given, null included.
         */
        private Snapshot(Builder value) {
            savedAtMillis = value.savedAtMillis;
            savedAtUtc = clean(value.savedAtUtc);
            settings = value.settings == null
                    ? OperatingSettingsStore.SessionSettings.defaults() : value.settings;
            radioFrequencyHz = Math.max(0L, value.radioFrequencyHz);
            radioSession = clean(value.radioSession);
            autoCqStopReason = clean(value.autoCqStopReason);
            queueSummary = clean(value.queueSummary);
            decodeHistory = clean(value.decodeHistory);
            localTransmissions = immutableLocalTransmissions(value.localTransmissions);
            loggedQsoCount = Math.max(0, value.loggedQsoCount);
            pendingQsoLogsJson = value.pendingQsoLogsJson == null
                    ? "[]" : value.pendingQsoLogsJson;
            activity = value.activity == null ? ActivitySession.normal() : value.activity;
            activityQsoCount = Math.max(0, value.activityQsoCount);
            qso = value.qso;
        }
    }
}
