/*
 * Handles panel actions that all reach the app through host.host: saving the CQ message and
 * watchdog limit to preferences, rebuilding a ConfigSnapshot from the saved activation JSON file,
 * reloading local transmit history into the spot tracker, and routing RX or TX audio level changes
 * to the radio controller. loadSavedState produces the snapshot whose filters list
 * restoreLocalHistory reads back into the tracker. Each audio setter checks its preconditions
 * first; on any failure it shows a toast and calls resumeOperating. Otherwise it either submits a
 * background UsbOpenTask with a button group enabled, or sets the drive percent directly.
 */
package unnamed;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.belleto.app.MainPanelController;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioPanelController {

    /**
     * Entry to the rest of the app; every method reaches the bridge, its activity and the shared
     * stores through host.host.
     */
    public final MainPanelController host;

    public RadioPanelController(MainPanelController host) {
        this.host = host;
    }

    /**
     * Writes one pipe-delimited event line to the log file; the view part is fixed, whatever
     * action string is passed.
     */
    public void logTap(String action) {
        host.host.logInfoToFile("UI|event=TAP|action="
                + action + "|view=status-frequency-offset");
    }

    /**
     * Reads both fields, stores the sanitized message and the clamped watchdog, then writes the
     * stored watchdog back into its field.
     */
    public void saveCqSettings() {
        // The CQ fields are the station setup panel's CQ message and Max CQ (watchdog) fields; the
        // activity key (TaskSupplier 5) is the CQ message key of the current activation or mode.
        StationSetupPanel panel = host.host.activity.views.mapController;
        RuntimeServiceHub coordinator = host.host.activity.settings;
        String message = DecodeQueue.readText((EditText) panel.cqMessageField);
        String callsign = (String) new TaskSupplier(5, host).get();
        // The default of 20 survives only when the field text is not an integer, e.g. "abc" gives
        // 20, "250" gives 100 and "0" gives 1.
        int watchdog = 20;
        try {
            watchdog = Math.max(1, Math.min(100, Integer.parseInt(DecodeQueue.readRaw((EditText) panel.maxAttemptsField))));
        } catch (NumberFormatException ignored) {
        }
        SharedPreferences prefs = (SharedPreferences) coordinator.preferences;
        // The same sanitized text goes to "cq_message" and, when present, to the supplied key, so
        // both always match.
        String normalized = CallsignFormatter.sanitize(message);
        SharedPreferences.Editor editor = prefs.edit()
                .putString("cq_message", normalized)
                .putInt("cq_watchdog", RuntimeServiceHub.clamp(watchdog, 1, 100));
        // the message is also stored under the supplied key when there is one
        if (!callsign.isEmpty()) {
            editor.putString(callsign, normalized);
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the getInt below already sees the new value.
        editor.apply();
        // The field shows what was actually stored, so a typed "250" is replaced with "100".
        DecodeQueue.setText((EditText) panel.maxAttemptsField,
                String.valueOf(RuntimeServiceHub.clamp(prefs.getInt("cq_watchdog", 20), 1, 100)));
    }

    /**
     * Returns null when the file is missing, the schema is outside 6 to 8, or the save time is
     * unusable or too old. Otherwise it fills a builder snapshot and returns a ConfigSnapshot
     * built from it. Parse and read errors from readJsonFile propagate.
     */
    public ConfigSnapshot loadSavedState(long nowMillis) throws IOException, JSONException {
        LogbookManager store = host.host.activity.logbookManager;
        ReferenceFile codec = store.cache;
        File file = new File(store.filesDir, store.activationFileName);
        if (!file.exists()) {
            return null;
        }
        JSONObject json = ClubLogClient.readJsonFile(file);
        int schema = json.optInt("schema", 0);
        if (schema < 6 || schema > 8) {
            return null;
        }
        long savedAt = json.optLong("savedAtMillis", 0L);
        // saved state older than 12 hours is ignored
        if (savedAt <= 0L || nowMillis < savedAt || nowMillis - savedAt > 43200000L) {
            // With savedAt = 1000, now = 1000 + 43200000 is still accepted, and one millisecond
            // later is rejected; a clock earlier than savedAt is rejected too.
            return null;
        }

        ConfigSnapshot configBuilder = new ConfigSnapshot();
        // The same savedAtMillis value, already checked to be positive above.
        configBuilder.revision = json.optLong("savedAtMillis", 0L);
        configBuilder.label = json.optString("savedAtUtc", "");
        String callsign = json.optString("stationCallsign", "");
        String grid = json.optString("stationGrid", "");
        String stateOrCountry = json.optString("stationJurisdiction", "");
        // FT8 is passed to parseEnum as the fallback for a missing or unrecognised mode name.
        FtMode ftMode = (FtMode) ClubLogClient.parseEnum(FtMode.class, json.optString("digitalMode", ""), FtMode.FT8);
        // Missing keys take the optInt/optBoolean fallbacks: offset 1500 Hz, locked, CQ limit 20,
        // retry limit 7.
        int txOffsetHz = json.optInt("txOffsetHz", 1500);
        boolean txOffsetLocked = json.optBoolean("txOffsetLocked", true);
        int cqWatchdog = json.optInt("cqWatchdogLimit", 20);
        int singleWatchdog = json.optInt("messageRetryLimit", 7);
        configBuilder.config = new ModeSettings(
                callsign,
                grid,
                stateOrCountry,
                ftMode,
                txOffsetHz,
                txOffsetLocked,
                cqWatchdog,
                singleWatchdog);
        // Holds the saved radioFrequencyHz value, 0 when the key is absent.
        configBuilder.timeoutMillis = json.optLong("radioFrequencyHz", 0L);

        // Stays the shared empty list when the array is absent or has no elements.
        List<Candidate> filters = Collections.emptyList();
        JSONArray decodes = json.optJSONArray("localTransmissions");
        if (decodes != null && decodes.length() != 0) {
            ArrayList<Candidate> restored = new ArrayList<>();
            for (int i = 0; i < decodes.length(); i++) {
                // Elements that are not JSON objects are skipped without counting.
                JSONObject obj = decodes.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                FtMode candidateMode = (FtMode) ClubLogClient.parseEnum(FtMode.class, obj.optString("mode", ""), null);
                OperatorId txSlot = (OperatorId) ClubLogClient.parseEnum(OperatorId.class, obj.optString("txSlotParity", ""), null);
                String message = obj.optString("message", "");
                if (message == null) {
                    message = "";
                }
                String decodedCallsign = obj.optString("myCallsign", "");
                if (decodedCallsign == null) {
                    decodedCallsign = "";
                }
                // An entry is kept only when both enums parse and the message and own callsign are
                // non-empty; any other entry is dropped silently.
                if (candidateMode != null && txSlot != null && !message.isEmpty() && !decodedCallsign.isEmpty()) {
                    // Negative timestamps and audio frequencies are raised to 0, e.g. -5 becomes
                    // 0.
                    Candidate local = Candidate.create(
                            candidateMode,
                            Math.max(0L, obj.optLong("timestampMillis", 0L)),
                            Math.max(0, obj.optInt("audioFrequency", 0)),
                            message,
                            txSlot,
                            decodedCallsign,
                            obj.optString("targetCallsign", ""))
                            .withPrediction((Band) ClubLogClient.parseEnum(Band.class, obj.optString("band", ""), null));
                    restored.add(local);
                }
            }
            // Wrapped as unmodifiable, so readers of the snapshot cannot change the restored list.
            filters = Collections.unmodifiableList(restored);
        }
        configBuilder.filters = filters;

        JSONArray transmissions = json.optJSONArray("pendingQsoLogs");
        // Pending log entries are kept as raw JSON text, "[]" when the key is missing.
        configBuilder.listJson = transmissions == null ? "[]" : transmissions.toString();

        Activation activation;
        JSONObject activationJson = json.optJSONObject("activity");
        // Activation data is read only when "active" is true. Otherwise the state is
        // Activation.empty() (the normal log).
        if (activationJson != null && activationJson.optBoolean("active", false)) {
            // Any IllegalArgumentException thrown while building either activation form falls back
            // to Activation.empty().
            try {
                String programName = activationJson.optString("programId", "");
                ProgramId program = null;
                try {
                    // An unknown programId leaves program null, which sends parsing to the
                    // kind/reference branch below.
                    program = ProgramId.of(programName);
                } catch (IllegalArgumentException ignored) {
                }
                JSONArray refsJson = activationJson.optJSONArray("activationReferences");
                List refs = AdifParser.parseReferences(refsJson == null ? "" : refsJson.toString());
                // The program form needs both a known program and at least one reference. Note
                // that clubLogEnabled defaults to true while the other two flags default to false.
                if (program != null && !refs.isEmpty()) {
                    activation = Activation.ofProgram(
                            program,
                            refs,
                            activationJson.optLong("startMillis", 0L),
                            activationJson.optString("id", ""),
                            activationJson.optBoolean("includePotaReferenceInComment", false),
                            new StatusFlags(
                                    activationJson.optBoolean("qrzLogbookEnabled", false),
                                    activationJson.optBoolean("clubLogEnabled", true),
                                    activationJson.optBoolean("lotwEnabled", false)),
                            activationJson.optBoolean("qrzLogbookSelectionSet", false));
                } else {
                    MessageMode defaultKind = MessageMode.NORMAL;
                    MessageMode legacyKind = MessageMode.parse(activationJson.optString("kind", "NORMAL"));
                    activation = Activation.ofKind(
                            legacyKind,
                            activationJson.optString("reference", ""),
                            activationJson.optLong("startMillis", 0L),
                            activationJson.optString("id", ""),
                            activationJson.optBoolean("includePotaReferenceInComment", false),
                            activationJson.optBoolean("qrzLogbookEnabled", false),
                            activationJson.optBoolean("qrzLogbookSelectionSet", false));
                }
            } catch (IllegalArgumentException ignored) {
                activation = Activation.empty();
            }
        } else {
            activation = Activation.empty();
        }
        configBuilder.activation = activation;

        WorkspacePage session = null;
        JSONObject sessionJson = json.optJSONObject("qso");
        // Without a "qso" object the snapshot carries a null session.
        if (sessionJson != null) {
            CallDirection origin = CallDirection.fromName(sessionJson.optString("origin", ""));
            // Absent keys give audio frequency 1500, phase IDLE, grid exchange NONE and
            // Long.MIN_VALUE for the three epochs; the two positional "" arguments are always
            // empty.
            OperatorProfile mutable = new OperatorProfile(
                    sessionJson.optString("myCallsign", ""),
                    sessionJson.optString("myGrid", ""),
                    sessionJson.optString("targetCallsign", ""),
                    sessionJson.optString("targetGrid", ""),
                    sessionJson.optString("receivedReport", ""),
                    sessionJson.optString("remoteReport", ""),
                    sessionJson.optString("transmittedReport", ""),
                    sessionJson.optInt("targetAudioFrequency", 1500),
                    (OperatorId) ClubLogClient.parseEnum(OperatorId.class, sessionJson.optString("targetReceiveSlot", ""), null),
                    (QsoState) ClubLogClient.parseEnum(QsoState.class, sessionJson.optString("phase", ""), QsoState.IDLE),
                    origin,
                    sessionJson.optBoolean("receivedRr73", false),
                    sessionJson.optString("retryMessage", ""),
                    (QsoState) ClubLogClient.parseEnum(QsoState.class, sessionJson.optString("retryAwaitingPhase", ""), null),
                    sessionJson.optInt("retrySentCount", 0),
                    ClubLogClient.parseEnumSet(sessionJson.optJSONArray("completedSteps")),
                    ClubLogClient.parseEnumSet(sessionJson.optJSONArray("skippedSteps")),
                    sessionJson.optString("operatorMessage", ""),
                    (GridAckState) ClubLogClient.parseEnum(GridAckState.class, sessionJson.optString("gridExchange", ""), GridAckState.NONE),
                    "",
                    "",
                    sessionJson.optLong("signalEpoch", Long.MIN_VALUE),
                    sessionJson.optLong("directedEpoch", Long.MIN_VALUE),
                    sessionJson.optLong("reportEpoch", Long.MIN_VALUE),
                    sessionJson.optBoolean("honorFreshInboundRReport", false));
            // activeStartMillis is -1 when absent; the sixth argument is always null.
            session = new WorkspacePage(
                    mutable,
                    sessionJson.optLong("activeStartMillis", -1L),
                    sessionJson.optBoolean("activeAlreadyWorked", false),
                    sessionJson.optBoolean("activeCloseoutRetry", false),
                    sessionJson.optString("activeCloseoutLogIdentity", ""),
                    null,
                    sessionJson.optBoolean("foxBaseCallSession", false));
        }
        configBuilder.session = session;

        ConfigSnapshot restored = new ConfigSnapshot(configBuilder);
        return restored;
    }

    /**
     * Replaces the tracker's decodes with the snapshot's filters. Items that are null or inactive,
     * or whose timestamp fails AdifParser.isWithin against the current clock, are discarded. The
     * result is capped at 512 entries and the tracker version is bumped.
     */
    public void restoreLocalHistory(ConfigSnapshot snapshot, String source) {
        MainActivityBridge cb = host.host;
        SpotTracker tracker = cb.activity.spots;
        List<Candidate> history = snapshot.filters;
        long now = cb.getClockMillis();
        int discarded;
        // Clearing, refilling and the version bump happen under the tracker's lock, so code
        // locking the same tracker sees either the old list or the complete new one.
        synchronized (tracker) {
            tracker.decodes.clear();
            discarded = 0;
            if (history != null) {
                for (Candidate item : history) {
                    if (item == null || !item.active || !AdifParser.isWithin(item.timestamp, now)) {
                        discarded++;
                        continue;
                    }
                    tracker.decodes.add(item);
                }
                // keep at most 512 entries, dropping the oldest
                while (tracker.decodes.size() > 512) {
                    // Removal from index 0, e.g. 520 kept entries cause 8 removals and add 8 to
                    // discarded.
                    tracker.decodes.remove(0);
                    discarded++;
                }
            }
            // Incremented even when history is null, so watchers of the version see the cleared
            // list.
            tracker.version++;
        }
        // Logs only when the snapshot had entries or something was dropped; the retained count is
        // read after the lock through copyDecodes.
        if (!snapshot.filters.isEmpty() || discarded > 0) {
            host.host
                    .logInfoToFile("Local TX history restored: source=" + source
                            + " retained=" + host.host.activity.spots.copyDecodes().size()
                            + " discarded=" + discarded);
            host.host.stopRadioPolling();
        }
    }

    /**
     * The checks run in order: radio hub present, USB device usable, no transmission active or
     * pending. Each failure toasts and resumes operating. The final argument 0 to UsbOpenTask
     * marks this RX path; the Icom TX path passes 1.
     */
    public void setRxAudioLevel(int level) {
        RuntimeServiceHub runtime = host.host.activity.radioControllerHub;
        RadioDeviceController flow;
        if (runtime == null) {
            flow = null;
            host.host.showToast("Connect a supported radio before adjusting RX audio.", false);
            host.host.resumeOperating();
            return;
        } else {
            flow = (RadioDeviceController) runtime.target;
        }
        MainActivityBridge cb = (MainActivityBridge) flow.controller;
        android.hardware.usb.UsbDevice device = ((ActivityBinding) cb.activity.controllers.ui).currentUsbDevice();
        if (!flow.isDeviceUsable(device)) {
            cb.showToast("Connect a supported radio before adjusting RX audio.", false);
            cb.resumeOperating();
            return;
        }
        if (((TransmitTracker) cb.activity.txState.second).isTransmitting()
                || ((TransmitTracker) cb.activity.txState.second).pending.active) {
            cb.showToast("RX audio cannot be changed while transmitting.", false);
            cb.resumeOperating();
            return;
        }
        cb.setPrimaryButtonsEnabled(true);
        // Primary buttons are switched on before submitting and back off when submit refuses the
        // task.
        if (!((ScopedTasks) flow.audioManager).submit(
                new UsbOpenTask(flow, device, level, 0),
                "radio-rx-audio-level-set")) {
            cb.setPrimaryButtonsEnabled(false);
        }
    }

    /**
     * The icom path validates the device, session lock, transmit ability and Icom identity, then
     * submits a background task. The other path sets the drive percent directly and shows it as
     * status.
     */
    public void setTxAudioLevel(int level, boolean icom) {
        MainActivityBridge bridge = host.host;
        RadioDeviceController flow = null;
        if (icom) {
            RuntimeServiceHub runtime = bridge.activity.radioControllerHub;
            if (runtime != null) {
                flow = (RadioDeviceController) runtime.target;
            } else {
                bridge.showToast("Connect a supported Icom radio before adjusting TX audio.", false);
                bridge.resumeOperating();
                return;
            }
            MainActivityBridge cb = (MainActivityBridge) flow.controller;
            android.hardware.usb.UsbDevice device = ((ActivityBinding) cb.activity.controllers.ui).currentUsbDevice();
            RadioSession active = flow.currentSession();
            // Any one of these failing gets the same toast: no USB device, no session lock, a
            // status that cannot transmit, or a non-Icom device.
            if (device == null || !active.hasLock() || !active.currentStatus().canTransmit
                    || !RadioDeviceController.isIcomDevice(device, (UsbManager) flow.usbManager)) {
                cb.showToast("Connect a supported Icom radio before adjusting TX audio.", false);
                cb.resumeOperating();
                return;
            }
            if (((TransmitTracker) cb.activity.txState.second).isTransmitting()
                || ((TransmitTracker) cb.activity.txState.second).pending.active) {
                cb.showToast("TX audio cannot be changed during a transmission.", false);
                cb.resumeOperating();
                return;
            }
            cb.setSecondaryButtonsEnabled(true);
            if (!((ScopedTasks) flow.audioManager).submit(
                    new UsbOpenTask(flow, device, level, 1),
                    "radio-tx-audio-level-set")) {
                cb.setSecondaryButtonsEnabled(false);
            }
            // Ends the Icom path so it never falls through to the direct percent setting below.
            return;
        }
        RuntimeServiceHub runtime = bridge.activity.radioControllerHub;
        if (runtime != null) {
            flow = (RadioDeviceController) runtime.target;
        } else {
            // Unlike the Icom path, a missing hub here resumes operating without a toast.
            bridge.resumeOperating();
            return;
        }
        RadioSession active = flow.currentSession();
        MainActivityBridge cb = (MainActivityBridge) flow.controller;
        // the slider position is offset by 10 to get the drive percentage
        int percent = level + 10;
        try {
            cb.activity.audioLevelSettings.setTxAudioPercent(active.currentStatus(), percent);
            String message = "TX_AUDIO_DRIVE|model=" + active.currentStatus() + "|percent=" + percent;
            ((ActivityBinding) cb.activity.controllers.ui).showStatus(message);
        } catch (RuntimeException ex) {
            // A rejected percent or model is reported by its exception message, and operation
            // resumes either way.
            cb.showToast(ex.getMessage(), false);
        }
        cb.resumeOperating();
    }
}
