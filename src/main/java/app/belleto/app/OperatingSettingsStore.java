/*
 * Wraps a SharedPreferences instance as the typed read and write layer for station and operating
 * settings. Reads trim and upper-case text, clamp numbers into fixed ranges and fall back to
 * default enum values, so callers get usable values even when stored data is missing or out of
 * range. snapshot gathers every setting into an immutable Snapshot; sessionSettings and
 * restoreSession carry a subset out and back in, and saveStation writes a batch and returns the
 * values before and after. Writes use apply, which updates the in-memory preferences at once and
 * persists to disk asynchronously, so a read right after a write already sees the new value.
 */
package app.belleto.app;

import android.content.SharedPreferences;

import java.util.Locale;

final class OperatingSettingsStore {
    /**
     * The string values of these keys are what is stored on disk, so changing one leaves existing
     * saved data unread under the old key.
     */
    static final String OPERATING_MODE = "operating_mode";
    static final String CALLSIGN = "callsign";
    static final String GRID = "grid";
    static final String OPERATING_JURISDICTION = "operating_jurisdiction";
    static final String CQ_MESSAGE = "cq_message";
    static final String DIGITAL_MODE = "mode";
    static final String TX_OFFSET_HZ = "tx_offset_hz";
    static final String CQ_WATCHDOG = "cq_watchdog";
    static final String SWR_PROTECTION_TENTHS = "swr_protection_tenths";
    static final String DT_WARNING_MILLIS = "dt_warning_millis";
    static final String PSK_WINDOW_MINUTES = "psk_window_minutes";
    static final String TX_OFFSET_LOCKED = "tx_offset_locked";
    static final String AP_DECODE_POLICY = "ap_decode_policy";
    static final String BACKGROUND_RECEIVE = "background_receive";
    static final String MESSAGE_RETRY = "message_retry";
    /**
     * The two legacy keys are only read as fallbacks by messageRetryLimit and are deleted by
     * migrateMessageRetryLimit.
     */
    static final String LEGACY_HUNTER_MESSAGE_LIMIT = "hunter_message_limit";
    static final String LEGACY_ACTIVATOR_MESSAGE_LIMIT = "activator_message_limit";
    static final String PSK_REPORTER_UPLOAD = "psk_reporter_upload";

    private final SharedPreferences preferences;

    OperatingSettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Reads each field fresh from preferences. SWR tenths default to 25 and are clamped to
     * 10..100, and the timing warning defaults to 500 ms and is clamped to 100..2500, so a stored
     * SWR of 150 comes back as 100. The TX offset is passed through without clamping.
     */
    Snapshot snapshot() {
        return new Snapshot(
                normalized(preferences.getString(CALLSIGN, "")),
                normalized(preferences.getString(GRID, "")),
                normalized(preferences.getString(OPERATING_JURISDICTION, "")),
                normalized(preferences.getString(CQ_MESSAGE, "CQ {CALL} {GRID}")),
                digitalMode(),
                operatingMode(),
                txOffsetHz(),
                txOffsetLocked(),
                cqWatchdogLimit(),
                messageRetryLimit(),
                bounded(preferences.getInt(SWR_PROTECTION_TENTHS, 25), 10, 100),
                bounded(preferences.getInt(DT_WARNING_MILLIS, 500), 100, 2500),
                apDecodePolicy(),
                backgroundReceiveEnabled()
        );
    }

    /**
     * Built from a fresh snapshot; the SessionSettings constructor normalizes and clamps again,
     * which changes nothing because the snapshot values are already in range.
     */
    SessionSettings sessionSettings() {
        Snapshot snapshot = snapshot();
        return new SessionSettings(
                snapshot.callsign,
                snapshot.grid,
                snapshot.jurisdiction,
                snapshot.operatingMode,
                snapshot.digitalMode,
                snapshot.txOffsetHz,
                snapshot.txOffsetLocked,
                snapshot.cqWatchdog,
                snapshot.messageRetry
        );
    }

    /**
     * A null argument is a no-op. Enums are stored by name so digitalMode and operatingMode can
     * parse them back; the CQ message, SWR, timing, AP policy and background receive keys are left
     * as they are.
     */
    void restoreSession(SessionSettings settings) {
        if (settings == null) {
            return;
        }
        preferences.edit()
                .putString(CALLSIGN, settings.callsign)
                .putString(GRID, settings.grid)
                .putString(OPERATING_JURISDICTION, settings.jurisdiction)
                .putString(OPERATING_MODE, settings.operatingMode.name())
                .putString(DIGITAL_MODE, settings.digitalMode.name())
                .putInt(TX_OFFSET_HZ, settings.txOffsetHz)
                .putBoolean(TX_OFFSET_LOCKED, settings.txOffsetLocked)
                .putInt(CQ_WATCHDOG, settings.cqWatchdog)
                .putInt(MESSAGE_RETRY, settings.messageRetry)
                .apply();
    }

    /**
     * The before snapshot must be taken ahead of the edit. The after snapshot is read right after
     * apply and already holds the new values. StationInput has already normalized and clamped its
     * fields, so they are written as given; a null input throws instead of saving.
     */
    SaveResult saveStation(StationInput input, String activityCqKey) {
        if (input == null) {
            throw new IllegalArgumentException("Station settings are required.");
        }
        Snapshot before = snapshot();
        SharedPreferences.Editor editor = preferences.edit()
                .putString(CALLSIGN, input.callsign)
                .putString(GRID, input.grid)
                .putString(OPERATING_JURISDICTION, input.jurisdiction)
                .putString(CQ_MESSAGE, input.cqMessage)
                .putInt(CQ_WATCHDOG, input.cqWatchdog)
                .putInt(MESSAGE_RETRY, input.messageRetry)
                .putInt(SWR_PROTECTION_TENTHS, input.swrProtectionTenths)
                .putInt(DT_WARNING_MILLIS, input.dtWarningMillis)
                .putString(AP_DECODE_POLICY, input.apDecodePolicy.name())
                .putBoolean(BACKGROUND_RECEIVE, input.backgroundReceive);
        // A non-empty activity key gets the same CQ message, keeping the per-activity copy in
        // step; a null or empty key skips it.
        if (activityCqKey != null && !activityCqKey.isEmpty()) {
            editor.putString(activityCqKey, input.cqMessage);
        }
        editor.apply();
        return new SaveResult(before, snapshot());
    }

    /**
     * A null mode is stored as FT8, the same default digitalMode returns when nothing is stored.
     */
    void setDigitalMode(DigitalMode mode) {
        preferences.edit().putString(DIGITAL_MODE, (mode == null ? DigitalMode.FT8 : mode).name()).apply();
    }

    void setOperatingMode(OperatingMode mode) {
        preferences.edit().putString(OPERATING_MODE, (mode == null ? OperatingMode.HUNTER : mode).name()).apply();
    }

    /**
     * Clamps to the same ranges the readers use, so stored values stay within what snapshot
     * reports.
     */
    void setProtectionAndTiming(int swrProtectionTenths, int dtWarningMillis) {
        preferences.edit()
                .putInt(SWR_PROTECTION_TENTHS, bounded(swrProtectionTenths, 10, 100))
                .putInt(DT_WARNING_MILLIS, bounded(dtWarningMillis, 100, 2500))
                .apply();
    }

    /**
     * The watchdog limit is clamped to 1..100 and the message normalized, so " cq {call} " is
     * stored as "CQ {CALL}" under both the main key and any non-empty activity key.
     */
    void setCq(String message, String activityCqKey, int watchdogLimit) {
        String normalized = normalized(message);
        SharedPreferences.Editor editor = preferences.edit()
                .putString(CQ_MESSAGE, normalized)
                .putInt(CQ_WATCHDOG, bounded(watchdogLimit, 1, 100));
        if (activityCqKey != null && !activityCqKey.isEmpty()) {
            editor.putString(activityCqKey, normalized);
        }
        editor.apply();
    }

    String cqMessage() {
        return normalized(preferences.getString(CQ_MESSAGE, "CQ {CALL} {GRID}"));
    }

    /**
     * A null or empty key returns the normalized fallback without reading preferences; otherwise
     * the stored value, or the fallback when the key is absent, is normalized.
     */
    String activityCqMessage(String key, String fallback) {
        if (key == null || key.isEmpty()) {
            return normalized(fallback);
        }
        return normalized(preferences.getString(key, fallback));
    }

    /**
     * A null or empty key is ignored, so nothing is ever written under an empty preference name.
     */
    void setActivityCqMessage(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        preferences.edit().putString(key, normalized(value)).apply();
    }

    void setCurrentCqMessage(String value) {
        preferences.edit().putString(CQ_MESSAGE, normalized(value)).apply();
    }

    int pskWindowMinutes() {
        return bounded(preferences.getInt(PSK_WINDOW_MINUTES, 15), 1, 60);
    }

    void setPskWindowMinutes(int minutes) {
        preferences.edit().putInt(PSK_WINDOW_MINUTES, bounded(minutes, 1, 60)).apply();
    }

    /**
     * Unlike the other numeric readers, the offset is not clamped; it defaults to 1500 Hz.
     */
    int txOffsetHz() {
        return preferences.getInt(TX_OFFSET_HZ, 1500);
    }

    void setTxOffsetHz(int hz) {
        preferences.edit().putInt(TX_OFFSET_HZ, hz).apply();
    }

    boolean txOffsetLocked() {
        return preferences.getBoolean(TX_OFFSET_LOCKED, true);
    }

    void setTxOffsetLocked(boolean locked) {
        preferences.edit().putBoolean(TX_OFFSET_LOCKED, locked).apply();
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException, which is caught so the
     * mode falls back to FT8.
     */
    DigitalMode digitalMode() {
        try {
            return DigitalMode.valueOf(preferences.getString(DIGITAL_MODE, DigitalMode.FT8.name()));
        } catch (IllegalArgumentException error) {
            return DigitalMode.FT8;
        }
    }

    OperatingMode operatingMode() {
        return OperatingMode.fromStored(preferences.getString(OPERATING_MODE, OperatingMode.HUNTER.name()));
    }

    /**
     * Precedence is the unified key, then the hunter legacy key, then the activator legacy key,
     * with a default of 7; the result is clamped to 1..20. For example, with only the activator
     * key stored as 30, the method returns 20.
     */
    int messageRetryLimit() {
        int defaultLimit = 7;
        int value;
        if (preferences.contains(MESSAGE_RETRY)) {
            value = preferences.getInt(MESSAGE_RETRY, defaultLimit);
        } else if (preferences.contains(LEGACY_HUNTER_MESSAGE_LIMIT)) {
            value = preferences.getInt(LEGACY_HUNTER_MESSAGE_LIMIT, defaultLimit);
        } else {
            value = preferences.getInt(LEGACY_ACTIVATOR_MESSAGE_LIMIT, defaultLimit);
        }
        return bounded(value, 1, 20);
    }

    /**
     * Writes the value found by messageRetryLimit under the unified key and removes both legacy
     * keys in one batch. Calling it again keeps the same value, because the unified key then takes
     * precedence.
     */
    void migrateMessageRetryLimit() {
        int unified = messageRetryLimit();
        preferences.edit()
                .putInt(MESSAGE_RETRY, unified)
                .remove(LEGACY_HUNTER_MESSAGE_LIMIT)
                .remove(LEGACY_ACTIVATOR_MESSAGE_LIMIT)
                .apply();
    }

    int cqWatchdogLimit() {
        return bounded(preferences.getInt(CQ_WATCHDOG, 20), 1, 100);
    }

    /**
     * The fallback is an SWR ratio converted to tenths before the lookup, so a fallback of 2.5
     * becomes 25. A stored 32 returns 3.2, and a stored 5 is clamped to 10 and returns 1.0.
     */
    double swrProtectionThreshold(double fallback) {
        int fallbackTenths = (int) Math.round(fallback * 10.0);
        return bounded(preferences.getInt(SWR_PROTECTION_TENTHS, fallbackTenths), 10, 100) / 10.0;
    }

    /**
     * The stored or fallback milliseconds are clamped before conversion, so 3000 becomes 2500 and
     * returns 2.5 seconds.
     */
    double dtWarningSeconds(int fallbackMillis) {
        int milliseconds = bounded(preferences.getInt(DT_WARNING_MILLIS, fallbackMillis), 100, 2500);
        return milliseconds / 1000.0;
    }

    ApDecodePolicy apDecodePolicy() {
        return ApDecodePolicy.fromStored(preferences.getString(AP_DECODE_POLICY, ApDecodePolicy.SHOW_ONLY.name()));
    }

    boolean backgroundReceiveEnabled() {
        return preferences.getBoolean(BACKGROUND_RECEIVE, false);
    }

    boolean pskReporterUploadEnabled() {
        return preferences.getBoolean(PSK_REPORTER_UPLOAD, false);
    }

    void setPskReporterUploadEnabled(boolean enabled) {
        preferences.edit().putBoolean(PSK_REPORTER_UPLOAD, enabled).apply();
    }

    /**
     * Clamps value into minimum..maximum; for example, bounded(0, 1, 20) returns 1 and bounded(25,
     * 1, 20) returns 20.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Null becomes an empty string, so the text fields never hold null. Locale.US keeps
     * upper-casing the same whatever the device locale is.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * Immutable copy of every setting as read at one moment; SaveResult compares two of these.
     */
    static final class Snapshot {
        final String callsign;
        final String grid;
        final String jurisdiction;
        final String cqMessage;
        final DigitalMode digitalMode;
        final OperatingMode operatingMode;
        final int txOffsetHz;
        final boolean txOffsetLocked;
        final int cqWatchdog;
        final int messageRetry;
        final int swrProtectionTenths;
        final int dtWarningMillis;
        final ApDecodePolicy apDecodePolicy;
        final boolean backgroundReceive;

        Snapshot(
                String callsign,
                String grid,
                String jurisdiction,
                String cqMessage,
                DigitalMode digitalMode,
                OperatingMode operatingMode,
                int txOffsetHz,
                boolean txOffsetLocked,
                int cqWatchdog,
                int messageRetry,
                int swrProtectionTenths,
                int dtWarningMillis,
                ApDecodePolicy apDecodePolicy,
                boolean backgroundReceive
        ) {
            this.callsign = callsign;
            this.grid = grid;
            this.jurisdiction = jurisdiction;
            this.cqMessage = cqMessage;
            this.digitalMode = digitalMode;
            this.operatingMode = operatingMode;
            this.txOffsetHz = txOffsetHz;
            this.txOffsetLocked = txOffsetLocked;
            this.cqWatchdog = cqWatchdog;
            this.messageRetry = messageRetry;
            this.swrProtectionTenths = swrProtectionTenths;
            this.dtWarningMillis = dtWarningMillis;
            this.apDecodePolicy = apDecodePolicy;
            this.backgroundReceive = backgroundReceive;
        }
    }

    /**
     * The constructor normalizes text, clamps numbers to the same ranges the store reads with and
     * replaces a null AP policy with SHOW_ONLY, so saveStation can write the fields directly.
     */
    static final class StationInput {
        final String callsign;
        final String grid;
        final String jurisdiction;
        final String cqMessage;
        final int cqWatchdog;
        final int messageRetry;
        final int swrProtectionTenths;
        final int dtWarningMillis;
        final ApDecodePolicy apDecodePolicy;
        final boolean backgroundReceive;

        StationInput(
                String callsign,
                String grid,
                String jurisdiction,
                String cqMessage,
                int cqWatchdog,
                int messageRetry,
                int swrProtectionTenths,
                int dtWarningMillis,
                ApDecodePolicy apDecodePolicy,
                boolean backgroundReceive
        ) {
            this.callsign = normalized(callsign);
            this.grid = normalized(grid);
            this.jurisdiction = normalized(jurisdiction);
            this.cqMessage = normalized(cqMessage);
            this.cqWatchdog = bounded(cqWatchdog, 1, 100);
            this.messageRetry = bounded(messageRetry, 1, 20);
            this.swrProtectionTenths = bounded(swrProtectionTenths, 10, 100);
            this.dtWarningMillis = bounded(dtWarningMillis, 100, 2500);
            this.apDecodePolicy = apDecodePolicy == null ? ApDecodePolicy.SHOW_ONLY : apDecodePolicy;
            this.backgroundReceive = backgroundReceive;
        }
    }

    /**
     * The subset of settings that sessionSettings captures and restoreSession writes back; null
     * enums become HUNTER and FT8 and the counters are clamped.
     */
    static final class SessionSettings {
        final String callsign;
        final String grid;
        final String jurisdiction;
        final OperatingMode operatingMode;
        final DigitalMode digitalMode;
        final int txOffsetHz;
        final boolean txOffsetLocked;
        final int cqWatchdog;
        final int messageRetry;

        SessionSettings(
                String callsign,
                String grid,
                String jurisdiction,
                OperatingMode operatingMode,
                DigitalMode digitalMode,
                int txOffsetHz,
                boolean txOffsetLocked,
                int cqWatchdog,
                int messageRetry
        ) {
            this.callsign = normalized(callsign);
            this.grid = normalized(grid);
            this.jurisdiction = normalized(jurisdiction);
            this.operatingMode = operatingMode == null ? OperatingMode.HUNTER : operatingMode;
            this.digitalMode = digitalMode == null ? DigitalMode.FT8 : digitalMode;
            this.txOffsetHz = txOffsetHz;
            this.txOffsetLocked = txOffsetLocked;
            this.cqWatchdog = bounded(cqWatchdog, 1, 100);
            this.messageRetry = bounded(messageRetry, 1, 20);
        }

        /**
         * Matches the defaults the store reads when preferences are empty: empty text, HUNTER,
         * FT8, a 1500 Hz offset, locked, a watchdog of 20 and a retry limit of 7.
         */
        static SessionSettings defaults() {
            return new SessionSettings(
                    "",
                    "",
                    "",
                    OperatingMode.HUNTER,
                    DigitalMode.FT8,
                    1500,
                    true,
                    20,
                    7
            );
        }
    }

    /**
     * Summarizes what a station save changed so callers can react only to relevant differences.
     */
    static final class SaveResult {
        final Snapshot before;
        final Snapshot after;
        final boolean callsignChanged;
        final boolean backgroundReceiveChanged;

        SaveResult(Snapshot before, Snapshot after) {
            this.before = before;
            this.after = after;
            // Both snapshots hold normalized callsigns that are never null, so a change in case or
            // surrounding spaces alone does not count as a change.
            this.callsignChanged = !before.callsign.equals(after.callsign);
            this.backgroundReceiveChanged = before.backgroundReceive != after.backgroundReceive;
        }
    }
}
