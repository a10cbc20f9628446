/*
 * Stores the app's station, clock, location, logging-service and QSO-form settings in one
 * SharedPreferences object and reads them back, filling in defaults for values that are missing or
 * malformed. The service secrets are the ClubLog credentials, the LoTW web password, the QRZ
 * Callbook password and the QRZ Logbook key. Each is encrypted with AES-GCM under its own Android
 * Keystore key and kept as a Base64 ciphertext beside a Base64 IV. Most writes that change
 * credentials or delivery state hold the instance monitor and use commit(), so the caller learns
 * whether the data reached storage. Several writers snapshot the prior values and write them back
 * when that commit fails. Checked security failures leave the public methods through sneakyThrow,
 * so callers receive them undeclared, and the kind field picks which ClubLog or LoTW keys the
 * shared delivery and activation methods touch.
 */
package unnamed;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many callers reach the same reads through different accessor names, such as callsign,
 * stationCallsign and readString. A change to a key or a default therefore shows up under every
 * alias that forwards to it.
 */
public final class SettingsStore {
    /**
     * Each encrypted secret uses a pair of keys: one holds the Base64 ciphertext (the cipher
     * appends the GCM tag to it) and one holds the Base64 IV. A read decrypts only when both are
     * present and non-empty.
     */
    private static final String CLUBLOG_CREDENTIALS_CIPHER = "clublog_credentials_cipher_v1";
    private static final String CLUBLOG_CREDENTIALS_IV = "clublog_credentials_iv_v1";
    /**
     * While this flag is true, unreadable stored ClubLog credentials raise an exception; while it
     * is false or absent, they read as empty credentials.
     */
    private static final String CLUBLOG_ENABLED = "clublog_enabled_v1";
    private static final String CLUBLOG_ENABLED_SINCE = "clublog_enabled_since_v1";
    private static final String CLUBLOG_FAILURE = "clublog_failure_v1";
    /**
     * The station and time of the last ClubLog batch attempt, kept only for the 30 second back-off
     * in claimClublogBatch.
     */
    private static final String CLUBLOG_BATCH_STATION = "clublog_last_batch_station_v1";
    private static final String CLUBLOG_BATCH_ATTEMPT_AT = "clublog_last_batch_attempt_at_v1";
    private static final String LOTW_PASSWORD_CIPHER = "lotw_report_password_ciphertext_v1";
    private static final String LOTW_PASSWORD_IV = "lotw_report_password_iv_v1";
    private static final String LOTW_LOGIN = "lotw_report_login_v1";
    private static final String LOTW_STATION = "lotw_report_checked_station_v1";
    private static final String LOTW_CHECKED_AT = "lotw_report_checked_at_v1";
    /**
     * The LoTW delivery switch, station, activation time and last failure text; loadLotwDelivery
     * reads all four together.
     */
    private static final String LOTW_DELIVERY_ENABLED = "lotw_delivery_enabled_v1";
    private static final String LOTW_DELIVERY_STATION = "lotw_delivery_station_v1";
    private static final String LOTW_DELIVERY_SINCE = "lotw_delivery_since_v1";
    private static final String LOTW_DELIVERY_FAILURE = "lotw_delivery_failure_v1";
    private static final String CALLSIGN = "callsign";
    private static final String GRID = "grid";
    private static final String OPERATING_JURISDICTION = "operating_jurisdiction";
    private static final String AUTO_GPS_GRID = "auto_gps_grid";
    /**
     * Read with getLong, so a writer must store a long; getLong throws ClassCastException when the
     * key holds an int.
     */
    private static final String LOCATION_INTERVAL_MS = "location_interval_ms";
    private static final String LOCATION_SOURCE = "location_source";
    /** A fix is wanted every 5 minutes unless the operator stored another interval. */
    private static final long DEFAULT_LOCATION_INTERVAL_MS = 300_000L;
    private static final String SELECTED_TRANSMIT_WINDOWS = "takeoff_selected_transmit_windows";
    /**
     * The height is kept as the long bits of a double so the exact value round-trips;
     * loadTerrainSettings turns it back with Double.longBitsToDouble.
     */
    private static final String TERRAIN_ANTENNA_HEIGHT_METERS_BITS =
        "terrain_antenna_height_meters_bits";
    private static final String TERRAIN_ANTENNA_CONFIGURATION =
        "terrain_antenna_configuration";
    /**
     * Each time source stores a triple of UTC milliseconds, elapsed-realtime nanoseconds and boot
     * count; a missing part reads back as -1.
     */
    private static final String MANUAL_TIME_UTC_MILLIS = "manual_time_unix_ms";
    private static final String MANUAL_TIME_ELAPSED_NANOS = "manual_time_elapsed_nanos";
    private static final String MANUAL_TIME_BOOT_COUNT = "manual_time_boot_count";
    private static final String NETWORK_TIME_UTC_MILLIS = "network_time_unix_ms";
    private static final String NETWORK_TIME_ELAPSED_NANOS = "network_time_elapsed_nanos";
    private static final String NETWORK_TIME_BOOT_COUNT = "network_time_boot_count";
    private static final String GPS_TIME_UTC_MILLIS = "gps_time_unix_ms";
    private static final String GPS_TIME_ELAPSED_NANOS = "gps_time_elapsed_nanos";
    private static final String GPS_TIME_BOOT_COUNT = "gps_time_boot_count";
    /**
     * Latitude and longitude are stored as long bits of doubles, and getGpsLocation needs both
     * keys before it returns a position.
     */
    private static final String GPS_LATITUDE_BITS = "gps_latitude_bits";
    private static final String GPS_LONGITUDE_BITS = "gps_longitude_bits";
    private static final String DECODE_TIME_UTC_MILLIS = "decode_time_unix_ms";
    private static final String DECODE_TIME_ELAPSED_NANOS = "decode_time_elapsed_nanos";
    private static final String DECODE_TIME_BOOT_COUNT = "decode_time_boot_count";
    /**
     * The quality figures of the accepted decode time; getDecodeTime checks them before it trusts
     * the decode observation.
     */
    private static final String DECODE_CORRECTION_MILLIS = "decode_correction_millis";
    private static final String DECODE_STATIONS = "decode_stations";
    private static final String DECODE_WINDOWS = "decode_windows";
    private static final String DECODE_DISPERSION_MILLIS = "decode_dispersion_millis";
    /**
     * The diagnostic record of the latest decode analysis, written by saveDecodeAnalysis whether
     * or not an estimate was produced. It is kept apart from the decode time keys above.
     */
    private static final String DECODE_ANALYSIS_TIME_UTC =
        "decode_analysis_recorded_utc_millis";
    private static final String DECODE_ANALYSIS_TIME_ELAPSED =
        "decode_analysis_recorded_elapsed_nanos";
    private static final String DECODE_ANALYSIS_BOOT_COUNT =
        "decode_analysis_boot_count";
    private static final String DECODE_ANALYSIS_HAS_ESTIMATE =
        "decode_analysis_has_estimate";
    private static final String DECODE_ANALYSIS_ACCEPTED =
        "decode_analysis_accepted";
    private static final String DECODE_ANALYSIS_CORRECTION_MILLIS =
        "decode_analysis_correction_millis";
    private static final String DECODE_ANALYSIS_MEDIAN_MILLIS =
        "decode_analysis_median_offset_millis";
    private static final String DECODE_ANALYSIS_STATIONS =
        "decode_analysis_stations";
    private static final String DECODE_ANALYSIS_WINDOWS =
        "decode_analysis_windows";
    private static final String DECODE_ANALYSIS_DISPERSION_MILLIS =
        "decode_analysis_dispersion_millis";
    private static final String DECODE_ANALYSIS_REASON =
        "decode_analysis_reason";
    private static final String SPACE_WEATHER_SNAPSHOT = "space_weather_snapshot_v1";
    private static final String QRZ_LOGBOOK_KEY_CIPHER = "qrz_logbook_key_ciphertext_v1";
    private static final String QRZ_LOGBOOK_KEY_IV = "qrz_logbook_key_iv_v1";
    private static final String USB_DEVICE_KEY = "usb_device_key";
    private static final String LOTW_ACTIVATION_DEFAULT = "lotw_activation_default";
    private static final String CLUBLOG_ACTIVATION_DEFAULT = "clublog_activation_default";
    private static final String QRZ_ACTIVATION_DEFAULT = "qrz_logbook_activation_default";
    private static final String QRZ_POTA_DEFAULT = "qrz_logbook_pota_default_v1";
    private static final String QRZ_SOTA_DEFAULT = "qrz_logbook_sota_default_v1";
    private static final String QRZ_BOOK_ID = "qrz_logbook_key_book_id_v1";
    /**
     * A plain-text key. getQrzApiKey returns it only while no encrypted Logbook key exists, and
     * clearQrzLogbookKey removes it.
     */
    private static final String LEGACY_QRZ_API_KEY = "qrz_api_key";
    /**
     * These pending keys are written together by saveQrzLogbookCredentials, replayed by
     * recoverPendingQrzConfig and removed as a group by clearPendingQrzLogbook.
     */
    private static final String QRZ_LOGBOOK_PENDING = "qrz_logbook_configuration_pending_v1";
    private static final String QRZ_PENDING_OWNER = "qrz_logbook_pending_owner_v1";
    private static final String QRZ_PENDING_NAME = "qrz_logbook_pending_name_v1";
    private static final String QRZ_PENDING_START = "qrz_logbook_pending_start_v1";
    private static final String QRZ_PENDING_END = "qrz_logbook_pending_end_v1";
    private static final String QRZ_PENDING_BACKFILL = "qrz_logbook_pending_backfill_v1";
    private static final String QRZ_PENDING_HISTORICAL = "qrz_logbook_pending_historical_v1";
    private static final String QRZ_PENDING_VALIDATED_AT = "qrz_logbook_pending_validated_at_v1";
    private static final String QRZ_BINDING_FAILURE = "qrz_logbook_legacy_binding_failure_v1";
    private static final String QRZ_XML_USERNAME = "qrz_xml_username";
    private static final String QRZ_XML_PASSWORD_CIPHER = "qrz_xml_password_ciphertext";
    private static final String QRZ_XML_PASSWORD_IV = "qrz_xml_password_iv";
    /**
     * The Keystore aliases of the four secret keys. Changing an alias makes the getter create a
     * new key, so ciphertext already stored under the earlier key no longer decrypts.
     */
    private static final String CLUBLOG_KEY_ALIAS = "belleto_clublog_operator_v1";
    private static final String LOTW_REPORT_KEY_ALIAS = "belleto_lotw_report_credentials_v1";
    private static final String QRZ_XML_KEY_ALIAS = "belleto_qrz_xml_credentials_v1";
    private static final String QRZ_LOGBOOK_KEY_ALIAS = "belleto_qrz_logbook_key_v1";
    /**
     * This transformation serves all four secrets, not only ClubLog, and matches the GCM,
     * no-padding key specs in the key getters.
     */
    private static final String CLUBLOG_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The GCM tag length in bits passed on every decrypt; it must equal the tag length the
     * ciphertext was produced with.
     */
    private static final int CLUBLOG_AUTHENTICATION_BITS = 128;

    // Selects which store variant this instance serves.
    public final int kind;
    public final SharedPreferences preferences;
    /**
     * The same object as preferences; code may use either name.
     */
    public final SharedPreferences prefs;

    // The manual QSO form keeps its state here: a save in progress (active), the form generation
    // bumped on every reset (start), whether the details are shown, and a radio read in flight.
    public boolean active;
    public int start;
    public boolean visible;
    public boolean readPending;

    /**
     * With null preferences this constructor logs a message and then throws NullPointerException.
     * The message depends on kind: kind 7 and kind 8 each get their own text, and every other kind
     * gets a generic one.
     */
    public SettingsStore(SharedPreferences preferences, int kind) {
        this.kind = kind;
        if (preferences == null) {
            switch (kind) {
                case 7:
                    Log2.error("LoTW report preferences are required.");
                    break;
                case 8:
                    Log2.error("SharedPreferences are required.");
                    break;
                default:
                    Log2.error("Preferences are required.");
                    break;
            }
            throw new NullPointerException();
        }
        this.preferences = preferences;
        this.prefs = preferences;
    }

    /**
     * This constructor stores the preferences as given without the null check. A store built here
     * with null preferences throws NullPointerException from any method that reads preferences.
     */
    public SettingsStore(SharedPreferences preferences, int kind, boolean trusted) {
        this.kind = kind;
        this.preferences = preferences;
        this.prefs = preferences;
    }

    /** A store with no preferences behind it, for state that is not persisted (the manual QSO form). */
    public SettingsStore() {
        // Kind -1 matches none of the values the kind-dependent methods test (2 and 4), so those
        // methods take their default branches.
        this(null, -1, false);
    }

    public String getCallsign() {
        // A missing or null stored value reads as "". Locale.US uppercasing keeps the result
        // independent of the device locale, so " ab1cd " reads as "AB1CD".
        return trimOrEmpty(preferences.getString(CALLSIGN, "")).toUpperCase(Locale.US);
    }

    /**
     * Both aliases return exactly getCallsign's value, so they share its trimming and uppercasing.
     */
    public String callsign() {
        return getCallsign();
    }

    public String stationCallsign() {
        return getCallsign();
    }

    /** The text the callsign dialog starts with: the stored callsign. */
    public String readString() {
        return getCallsign();
    }

    /** Text as stored: null reads as "", surrounding blanks are dropped. */
    public static String normalizeText(String value) {
        // Gives the same result as trimOrEmpty; for example, null gives "" and "  x " gives "x".
        return value == null ? "" : value.trim();
    }

    public PortSettings decoderSettings() {
        PortSettings effort = PortSettings.NORMAL;
        // The effort is stored as a PortSettings constant name. A value stored under another type
        // makes getString throw ClassCastException, and a name that is not a constant makes
        // valueOf throw IllegalArgumentException. Both cases leave NORMAL.
        try {
            String raw = preferences.getString("decode_effort", "NORMAL");
            if (raw != null) {
                try {
                    effort = PortSettings.valueOf(raw);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (ClassCastException ignored) {
        }
        return effort;
    }

    public String getGrid() {
        return trimOrEmpty(preferences.getString(GRID, "")).toUpperCase(Locale.US);
    }

    public String grid() {
        return getGrid();
    }

    public String getOperatingJurisdiction() {
        // Only trimmed here, while callsign and grid are also uppercased.
        return trimOrEmpty(preferences.getString(OPERATING_JURISDICTION, ""));
    }

    public String getUsbDeviceKey() {
        // Returned as stored, without trimming; an absent key gives "".
        return preferences.getString(USB_DEVICE_KEY, "");
    }

    public boolean isAutoGpsGrid() {
        // The switch counts only while a GPS position is stored, so an enabled setting with no
        // saved position reads false.
        return preferences.getBoolean(AUTO_GPS_GRID, false) && getGpsLocation() != null;
    }

    /**
     * The location tracking settings (the LocationEngine's store): how often a fresh fix is
     * wanted and the provider fixes come from. A negative interval counts as 0 and an unknown
     * source name as GNSS.
     */
    public LocationSettings settings() {
        // A missing interval gives the 300000 ms default, and Math.max turns a stored -5 into 0.
        long interval = Math.max(0L, preferences.getLong(LOCATION_INTERVAL_MS, DEFAULT_LOCATION_INTERVAL_MS));
        FixSource source = FixSource.GNSS;
        String stored = preferences.getString(LOCATION_SOURCE, FixSource.GNSS.name());
        // The loop has no break, but enum names are unique, so at most one candidate matches; a
        // stored name that matches none leaves GNSS.
        for (FixSource candidate : FixSource.values()) {
            if (candidate.name().equals(stored)) {
                source = candidate;
            }
        }
        return new LocationSettings(interval, source);
    }

    /** One reading of the location tracking settings. */
    public static final class LocationSettings {
        public final long interval;
        public final FixSource source;

        public LocationSettings(long interval, FixSource source) {
            this.interval = interval;
            this.source = source;
        }
    }

    public ObserverConditions loadTerrainSettings() {
        // A missing height reads as 9.0 metres, and a missing configuration is treated as "OTHER";
        // a configuration name antennaTypeFromName rejects leaves antenna type 4. Any
        // RuntimeException or LinkageError while reading or building, such as a key stored under
        // another type, falls back to ObserverConditions.defaults().
        try {
            // The height is stored as the raw bits of a double.
            double height = preferences.contains(TERRAIN_ANTENNA_HEIGHT_METERS_BITS)
                ? Double.longBitsToDouble(preferences.getLong(
                    TERRAIN_ANTENNA_HEIGHT_METERS_BITS, 0L))
                : 9.0;
            String configuration = preferences.getString(
                TERRAIN_ANTENNA_CONFIGURATION,
                "OTHER");
            int antennaType = 4;
            if (configuration != null) {
                try {
                    // antennaTypeFromName rejects an unknown name with IllegalArgumentException,
                    // and the catch below keeps the type at 4.
                    antennaType = CodeUtils.antennaTypeFromName(configuration);
                } catch (IllegalArgumentException exception) {
                }
            }
            return new ObserverConditions(height, antennaType);
        } catch (RuntimeException | LinkageError exception) {
            return ObserverConditions.defaults();
        }
    }

    public TimeObservation getManualTime() {
        // A source that never saved an observation yields -1 in every field; getNetworkTime and
        // getGpsTime below follow the same pattern.
        return new TimeObservation(
            preferences.getLong(MANUAL_TIME_UTC_MILLIS, -1L),
            preferences.getLong(MANUAL_TIME_ELAPSED_NANOS, -1L),
            preferences.getInt(MANUAL_TIME_BOOT_COUNT, -1));
    }

    public TimeObservation getNetworkTime() {
        return new TimeObservation(
            preferences.getLong(NETWORK_TIME_UTC_MILLIS, -1L),
            preferences.getLong(NETWORK_TIME_ELAPSED_NANOS, -1L),
            preferences.getInt(NETWORK_TIME_BOOT_COUNT, -1));
    }

    public TimeObservation getGpsTime() {
        return new TimeObservation(
            preferences.getLong(GPS_TIME_UTC_MILLIS, -1L),
            preferences.getLong(GPS_TIME_ELAPSED_NANOS, -1L),
            preferences.getInt(GPS_TIME_BOOT_COUNT, -1));
    }

    public GpsLocation getGpsLocation() {
        // If only one coordinate was written, the pair counts as no position, so a half-written
        // location never reaches callers.
        if (!preferences.contains(GPS_LATITUDE_BITS)
            || !preferences.contains(GPS_LONGITUDE_BITS)) {
            return null;
        }
        return new GpsLocation(
            Double.longBitsToDouble(preferences.getLong(GPS_LATITUDE_BITS, 0L)),
            Double.longBitsToDouble(preferences.getLong(GPS_LONGITUDE_BITS, 0L)),
            1);
    }

    public TimeObservation getDecodeTime() {
        // The decode observation is returned only when it is valid and its quality figures pass:
        // at least 5 stations, at least 3 windows, a correction within ±6500 ms and a dispersion
        // from 0 to 250 ms.
        TimeObservation observation = new TimeObservation(
            preferences.getLong(DECODE_TIME_UTC_MILLIS, -1L),
            preferences.getLong(DECODE_TIME_ELAPSED_NANOS, -1L),
            preferences.getInt(DECODE_TIME_BOOT_COUNT, -1));
        int correction = preferences.getInt(DECODE_CORRECTION_MILLIS, 0);
        int stations = preferences.getInt(DECODE_STATIONS, 0);
        int windows = preferences.getInt(DECODE_WINDOWS, 0);
        int dispersion = preferences.getInt(DECODE_DISPERSION_MILLIS, -1);
        // For example, 6 stations, 4 windows, a correction of 1200 and a dispersion of 80 pass; 4
        // stations, or a missing dispersion that reads as -1, give the (-1, -1, -1) observation
        // instead.
        return observation.isValid()
            && stations >= 5
            && windows >= 3
            && Math.abs((long) correction) <= 6500L
            && dispersion >= 0
            && dispersion <= 250
            ? observation
            : new TimeObservation(-1L, -1L, -1);
    }

    public void saveDecodeAnalysis(
        long timeUtcMillis,
        long elapsedNanos,
        int bootCount,
        DecodeEstimate estimate,
        String reason) {
        // A non-positive UTC time drops the record without writing anything.
        if (timeUtcMillis <= 0) return;
        boolean accepted = estimate != null;
        // The reason comes from the estimate when there is one, otherwise from the caller, and
        // null becomes "". A 600-character reason is cut to its first 512 characters.
        String diagnostic = accepted ? estimate.reason : reason;
        if (diagnostic == null) diagnostic = "";
        if (diagnostic.length() > 512) {
            diagnostic = diagnostic.substring(0, 512);
        }
        // Without an estimate, HAS_ESTIMATE and ACCEPTED are false, the numeric fields are 0 and
        // the dispersion is -1. With an estimate, ACCEPTED copies the estimate's own accepted
        // flag.
        SharedPreferences.Editor editor = preferences.edit()
            .putLong(DECODE_ANALYSIS_TIME_UTC, timeUtcMillis)
            .putLong(DECODE_ANALYSIS_TIME_ELAPSED, elapsedNanos)
            .putInt(DECODE_ANALYSIS_BOOT_COUNT, bootCount)
            .putBoolean(DECODE_ANALYSIS_HAS_ESTIMATE, accepted)
            .putBoolean(DECODE_ANALYSIS_ACCEPTED, accepted && estimate.accepted)
            .putInt(DECODE_ANALYSIS_CORRECTION_MILLIS,
                accepted ? estimate.correction : 0)
            .putInt(DECODE_ANALYSIS_MEDIAN_MILLIS,
                accepted ? estimate.median : 0)
            .putInt(DECODE_ANALYSIS_STATIONS,
                accepted ? estimate.stations : 0)
            .putInt(DECODE_ANALYSIS_WINDOWS,
                accepted ? estimate.windows : 0)
            .putInt(DECODE_ANALYSIS_DISPERSION_MILLIS,
                accepted ? estimate.dispersion : -1)
            .putString(DECODE_ANALYSIS_REASON, diagnostic);
        // apply() writes in the background and reports no failure, so a lost diagnostic record
        // goes unnoticed.
        editor.apply();
    }

    /**
     * Makes a settings edit durable: commit() writes synchronously, so a write that does not reach
     * storage is reported to onFailure as a SettingsFailure, and onCommitted runs only after the
     * write succeeded. key names the edit in the failure.
     */
    public void commit(String key, Runnable onCommitted, java.util.function.Consumer onFailure) {
        boolean written;
        try {
            // commit() returns false when the write does not reach storage. That case and any
            // RuntimeException or LinkageError both go to onFailure, so onCommitted never runs
            // after a failure.
            written = preferences.edit().commit();
        } catch (RuntimeException | LinkageError e) {
            onFailure.accept(new SettingsFailure(e));
            return;
        }
        if (!written) {
            onFailure.accept(new SettingsFailure(new IOException("Settings write failed: " + key)));
            return;
        }
        onCommitted.run();
    }

    public void saveManualTime(int bootCount, long utcMillis, long elapsedNanos) {
        // A non-positive time or a negative boot count is ignored without writing.
        if (utcMillis <= 0 || elapsedNanos <= 0 || bootCount < 0) return;
        // A manual time replaces the GPS and decode observations but leaves the network time in
        // place. All of these changes go through one commit, so they land together or not at all.
        SharedPreferences.Editor editor = preferences.edit()
            .putLong(MANUAL_TIME_UTC_MILLIS, utcMillis)
            .putLong(MANUAL_TIME_ELAPSED_NANOS, elapsedNanos)
            .putInt(MANUAL_TIME_BOOT_COUNT, bootCount)
            .remove(GPS_TIME_UTC_MILLIS)
            .remove(GPS_TIME_ELAPSED_NANOS)
            .remove(GPS_TIME_BOOT_COUNT)
            .remove(DECODE_TIME_UTC_MILLIS)
            .remove(DECODE_TIME_ELAPSED_NANOS)
            .remove(DECODE_TIME_BOOT_COUNT)
            .remove(DECODE_CORRECTION_MILLIS)
            .remove(DECODE_STATIONS)
            .remove(DECODE_WINDOWS)
            .remove(DECODE_DISPERSION_MILLIS);
        // The commit is synchronous, but its failure is only logged, so the caller cannot tell
        // whether the time was saved.
        if (!editor.commit()) {
            Log3.warn("Manual clock observation could not be saved durably.");
        }
    }

    public void saveNetworkTime(int bootCount, long utcMillis, long elapsedNanos) {
        if (utcMillis <= 0 || elapsedNanos <= 0 || bootCount < 0) return;
        // A network time clears the manual and decode observations and keeps any GPS time.
        SharedPreferences.Editor editor = preferences.edit()
            .putLong(NETWORK_TIME_UTC_MILLIS, utcMillis)
            .putLong(NETWORK_TIME_ELAPSED_NANOS, elapsedNanos)
            .putInt(NETWORK_TIME_BOOT_COUNT, bootCount)
            .remove(MANUAL_TIME_UTC_MILLIS)
            .remove(MANUAL_TIME_ELAPSED_NANOS)
            .remove(MANUAL_TIME_BOOT_COUNT)
            .remove(DECODE_TIME_UTC_MILLIS)
            .remove(DECODE_TIME_ELAPSED_NANOS)
            .remove(DECODE_TIME_BOOT_COUNT)
            .remove(DECODE_CORRECTION_MILLIS)
            .remove(DECODE_STATIONS)
            .remove(DECODE_WINDOWS)
            .remove(DECODE_DISPERSION_MILLIS);
        if (!editor.commit()) {
            Log3.warn("Network clock observation could not be saved durably.");
        }
    }

    // Returns 1 when the attempt was recorded, 2 while backing off, 3 on failure.
    public int claimClublogBatch(long nowMillis, String callsign) {
        // Holding the monitor makes the check and the write atomic for callers that share this
        // instance, so two simultaneous claims cannot both return 1.
        synchronized (this) {
            // A callsign without callsign shape, or a non-positive time, returns 3 without
            // touching storage.
            if (!BelletoUtils.hasCallsignShape(callsign) || nowMillis <= 0) {
                return 3;
            }
            long lastAttempt = preferences.getLong(CLUBLOG_BATCH_ATTEMPT_AT, 0L);
            // Suppose the same callsign's last attempt was at 100000. A claim at 120000 is 20000
            // ms later, under 30000, so it returns 2; a claim at 140000 records a new attempt. A
            // current time earlier than the stored one, or a different callsign, skips the
            // back-off.
            if (callsign.equals(preferences.getString(CLUBLOG_BATCH_STATION, ""))
                && lastAttempt > 0
                && nowMillis >= lastAttempt
                && nowMillis - lastAttempt < 30_000L) {
                return 2;
            }
            // The attempt counts only when commit() reports it written; a failed write returns 3
            // and the old record stays.
            return preferences.edit()
                .putString(CLUBLOG_BATCH_STATION, callsign)
                .putLong(CLUBLOG_BATCH_ATTEMPT_AT, nowMillis)
                .commit()
                ? 1
                : 3;
        }
    }

    /**
     * Returns empty credentials when nothing is saved. Stored data that is unreadable throws only
     * while delivery is enabled; otherwise it also reads as empty. The stored failure text is
     * carried along in every case.
     */
    public synchronized ClublogCredentials loadClublogCredentials() {
        try {
            String ciphertext = preferences.getString(CLUBLOG_CREDENTIALS_CIPHER, "");
            String iv = preferences.getString(CLUBLOG_CREDENTIALS_IV, "");
            // No ciphertext means nothing was saved: the result has time 0, empty fields, the
            // stored failure text and enabled false.
            if (ciphertext == null || ciphertext.isEmpty()) {
                return new ClublogCredentials(
                    0L,
                    "",
                    "",
                    "",
                    preferences.getString(CLUBLOG_FAILURE, ""),
                    false);
            }
            // A ciphertext without an IV cannot be decrypted. While delivery is enabled this
            // throws; otherwise it reads as empty credentials.
            if (iv == null || iv.isEmpty()) {
                if (preferences.getBoolean(CLUBLOG_ENABLED, false)) {
                    throw new GeneralSecurityException("ClubLog credentials are unavailable.");
                }
                return emptyClublogCredentials();
            }
            // Base64.decode throws IllegalArgumentException on bad input, and the catch below
            // handles it together with JSON errors.
            try {
                Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getClublogCredentialKey(),
                    new GCMParameterSpec(
                        CLUBLOG_AUTHENTICATION_BITS,
                        Base64.decode(iv, Base64.NO_WRAP)));
                // doFinal checks the GCM tag. A changed ciphertext or a different key fails with
                // an AEADBadTagException, which is a GeneralSecurityException handled below.
                byte[] plaintext = cipher.doFinal(
                    Base64.decode(ciphertext, Base64.NO_WRAP));
                // The plaintext is a JSON object that must hold email, password and callsign; a
                // missing field makes getString throw JSONException.
                JSONObject credentials = new JSONObject(
                    new String(plaintext, StandardCharsets.UTF_8));
                return new ClublogCredentials(
                    preferences.getLong(CLUBLOG_ENABLED_SINCE, 0L),
                    credentials.getString("email"),
                    credentials.getString("password"),
                    credentials.getString("callsign"),
                    preferences.getString(CLUBLOG_FAILURE, ""),
                    preferences.getBoolean(CLUBLOG_ENABLED, false));
            } catch (JSONException | IllegalArgumentException exception) {
                // Corrupt stored credentials only fail the caller while delivery is on; when
                // delivery is off they are treated as absent.
                if (preferences.getBoolean(CLUBLOG_ENABLED, false)) {
                    throw new GeneralSecurityException(
                        "Saved ClubLog credentials are invalid.", exception);
                }
                return emptyClublogCredentials();
            } catch (GeneralSecurityException exception) {
                // Crypto failures follow the same rule: they are rethrown only while delivery is
                // enabled.
                if (preferences.getBoolean(CLUBLOG_ENABLED, false)) throw exception;
                return emptyClublogCredentials();
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the caught throwable unchanged, so checked
            // GeneralSecurityExceptions reach callers without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    public synchronized void saveClublogCredentials(
        long enabledSince,
        String email,
        String password,
        String rawCallsign) {
        try {
            // The callsign is normalized before validation. Validation throws an undeclared
            // GeneralSecurityException, which ends the save before any encryption.
            String callsign = BelletoUtils.normalizeUpper(rawCallsign);
            validateClublogCredentials(email, password, callsign);
            try {
                JSONObject credentials = new JSONObject();
                // The email is trimmed, but the password is stored exactly as entered.
                credentials.put("email", email.trim());
                credentials.put("password", password);
                credentials.put("callsign", callsign);
                Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
                // No IV is passed: the key requires randomized encryption, so the provider picks a
                // fresh IV, and the code reads it back later with getIV.
                cipher.init(Cipher.ENCRYPT_MODE, getClublogCredentialKey());
                byte[] protectedCredentials = cipher.doFinal(
                    credentials.toString().getBytes(StandardCharsets.UTF_8));
                // The monitor is reentrant, so this nested synchronized call is allowed. If
                // delivery is enabled and the stored data is unreadable, it throws and the save
                // stops before anything is written.
                ClublogCredentials previous = loadClublogCredentials();
                // Suppose the stored credentials are enabled for the same callsign with since
                // 1000, and the caller passes 5000. The stored value 1000 is kept. A new callsign,
                // a disabled state or since 0 uses the caller's 5000.
                boolean preserveActivation = previous.enabled
                    && callsign.equals(previous.callsign)
                    && previous.since > 0;
                long activationMoment = preserveActivation
                    ? previous.since
                    : enabledSince;
                // Keep the original activation time when the active callsign is unchanged.
                if (!preferences.edit()
                    .putString(
                        CLUBLOG_CREDENTIALS_CIPHER,
                        Base64.encodeToString(
                            protectedCredentials, Base64.NO_WRAP))
                    .putString(
                        CLUBLOG_CREDENTIALS_IV,
                        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putLong(CLUBLOG_ENABLED_SINCE, activationMoment)
                    .putBoolean(CLUBLOG_ENABLED, true)
                    .remove(CLUBLOG_FAILURE)
                    .commit()) {
                    // Before this point the edit stored the new ciphertext and IV, set delivery on
                    // and cleared the failure text in a single commit. A false commit is reported
                    // as GeneralSecurityException, the same type as the other save failures.
                    throw new GeneralSecurityException(
                        "ClubLog credentials could not be saved.");
                }
            } catch (JSONException exception) {
                throw new GeneralSecurityException(
                    "ClubLog credentials could not be saved.", exception);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Kind 4 turns off ClubLog delivery; every other kind turns off LoTW delivery. The failure
     * text is stored with it, and the result is commit()'s answer.
     */
    public boolean disableDelivery(String failure) {
        synchronized (this) {
            switch (kind) {
                case 4:
                    return preferences.edit()
                        .putBoolean(CLUBLOG_ENABLED, false)
                        .putString(CLUBLOG_FAILURE, failure)
                        .commit();
                default:
                    return preferences.edit()
                        .putBoolean(LOTW_DELIVERY_ENABLED, false)
                        .putString(LOTW_DELIVERY_FAILURE, failure)
                        .commit();
            }
        }
    }

    /** The delivery code's name for disableDelivery: true once the failure is stored. */
    public boolean recordDeliveryFailure(String failure) {
        // Returns exactly what disableDelivery returns, so it shares disableDelivery's kind-based
        // choice of ClubLog or LoTW keys.
        return disableDelivery(failure);
    }

    public synchronized boolean clearClublogCredentials() {
        // After this commit, loadClublogCredentials returns empty credentials with an empty
        // failure text, because the failure key is removed too.
        return preferences.edit()
            .remove(CLUBLOG_CREDENTIALS_CIPHER)
            .remove(CLUBLOG_CREDENTIALS_IV)
            .remove(CLUBLOG_ENABLED_SINCE)
            .remove(CLUBLOG_ENABLED)
            .remove(CLUBLOG_FAILURE)
            .commit();
    }

    public LotwDeliveryState currentState() {
        return loadLotwDelivery();
    }

    /** The LoTW delivery state under the name the delivery task reads it by. */
    public LotwDeliveryState loadDeliveryState() {
        return loadLotwDelivery();
    }

    /**
     * A missing key reads as disabled, no station, since 0 and no failure.
     */
    public synchronized LotwDeliveryState loadLotwDelivery() {
        return new LotwDeliveryState(
            preferences.getBoolean(LOTW_DELIVERY_ENABLED, false),
            preferences.getString(LOTW_DELIVERY_STATION, ""),
            preferences.getLong(LOTW_DELIVERY_SINCE, 0L),
            preferences.getString(LOTW_DELIVERY_FAILURE, ""));
    }

    public boolean enableLotwDelivery(long enabledSince, String rawStation) {
        synchronized (this) {
            // The station is normalized first, and a station without callsign shape or a
            // non-positive time returns false without writing.
            String station = BelletoUtils.normalizeUpper(rawStation);
            if (!BelletoUtils.hasCallsignShape(station) || enabledSince <= 0) {
                return false;
            }
            LotwDeliveryState previous = loadLotwDelivery();
            // Re-enabling the same station while it is still enabled keeps the first activation
            // time. For example, stored since 2000 plus a new call with 9000 keeps 2000; a
            // different station restarts at 9000.
            boolean preserveActivation = previous.enabled
                && station.equals(previous.station)
                && previous.since > 0;
            long activationMoment = preserveActivation
                ? previous.since
                : enabledSince;
            // Enabling also removes the last failure text, so a recorded failure does not outlive
            // a successful re-enable.
            return preferences.edit()
                .putBoolean(LOTW_DELIVERY_ENABLED, true)
                .putString(LOTW_DELIVERY_STATION, station)
                .putLong(LOTW_DELIVERY_SINCE, activationMoment)
                .remove(LOTW_DELIVERY_FAILURE)
                .commit();
        }
    }

    public SessionEntry lotwCredentials() {
        return loadLotwReportCredentials();
    }

    public SessionEntry getCredentials() {
        return loadLotwReportCredentials();
    }

    /** The LoTW web login as checked at checkedAt; see saveLotwWebCredentials. */
    public void saveLotwLogin(long checkedAt, String login, String password, String station) {
        saveLotwWebCredentials(checkedAt, login, password, station);
    }

    /**
     * Returns an empty entry when the login is missing or blank, or when the secret is incomplete.
     * Otherwise it decrypts the password; a bad Base64 value or a failed GCM check ends in an
     * exception.
     */
    public synchronized SessionEntry loadLotwReportCredentials() {
        try {
            String login = preferences.getString(LOTW_LOGIN, "");
            String ciphertext = preferences.getString(LOTW_PASSWORD_CIPHER, "");
            String iv = preferences.getString(LOTW_PASSWORD_IV, "");
            String station = preferences.getString(LOTW_STATION, "");
            long checkedAt = preferences.getLong(LOTW_CHECKED_AT, 0L);
            if (login == null) return new SessionEntry(0L, "", "", "");
            // The scan looks for the first character that is not whitespace, stepping by
            // Character.charCount so surrogate pairs count once. An empty or all-blank login ends
            // the loop and returns the empty entry, while the first visible character goes
            // straight to decryption.
            for (int offset = 0; offset < login.length();) {
                int code = login.codePointAt(offset);
                if (!Character.isWhitespace(code)) {
                    // A login without its ciphertext or IV reads as no credentials rather than an
                    // error.
                    if (ciphertext == null || ciphertext.isEmpty()
                        || iv == null || iv.isEmpty()) {
                        return new SessionEntry(0L, "", "", "");
                    }
                    try {
                        Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
                        cipher.init(
                                Cipher.DECRYPT_MODE,
                                getLotwReportCredentialKey(),
                                new GCMParameterSpec(
                                    CLUBLOG_AUTHENTICATION_BITS,
                                    Base64.decode(iv, Base64.NO_WRAP)));
                        // The decrypted bytes are zeroed in the finally block once the String has
                        // been built from them. The returned String still holds the password.
                        byte[] password = cipher.doFinal(
                            Base64.decode(ciphertext, Base64.NO_WRAP));
                        try {
                            return new SessionEntry(
                                checkedAt,
                                login,
                                new String(password, StandardCharsets.UTF_8),
                                station);
                        } finally {
                            Arrays.fill(password, (byte) 0);
                        }
                    } catch (IllegalArgumentException exception) {
                        // Malformed Base64 becomes a GeneralSecurityException. Tag and key
                        // failures from the cipher pass through unchanged to the outer
                        // sneakyThrow.
                        throw new GeneralSecurityException(
                            "LoTW report credentials are invalid.", exception);
                    }
                }
                offset += Character.charCount(code);
            }
            return new SessionEntry(0L, "", "", "");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public synchronized void saveLotwWebCredentials(
            long checkedAt,
            String rawLogin,
            String rawPassword,
            String rawStation) {
        try {
            // The login is trimmed but the password is not. The login may be 1 to 128 characters
            // and the password 1 to 512, so a 129-character login is rejected rather than cut.
            String login = rawLogin == null ? "" : rawLogin.trim();
            String password = rawPassword == null ? "" : rawPassword;
            String station = BelletoUtils.normalizeUpper(rawStation);
            if (login.isEmpty() || password.isEmpty() || login.length() > 128
                || password.length() > 512
                || !BelletoUtils.hasCallsignShape(station)
                || checkedAt <= 0) {
                throw new GeneralSecurityException(
                    "LoTW web login and password are required.");
            }
            Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getLotwReportCredentialKey());
            // The plaintext bytes are zeroed in finally, so they are cleared even when doFinal
            // throws.
            byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
            byte[] ciphertext;
            try {
                ciphertext = cipher.doFinal(bytes);
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
            // The state carries the Base64 ciphertext and IV. commitLotwReportCredentials does the
            // durable write and any rollback, and "saved" becomes part of its failure message.
            commitLotwReportCredentials(
                new LotwReportState(
                    1,
                    checkedAt,
                    login,
                    Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
                    station),
                "saved");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public synchronized void clearLotwReportCredentials() {
        // Clearing goes through the same commit-and-rollback path, using a state with checkedAt 0
        // and null fields; "removed" goes into the failure message.
        commitLotwReportCredentials(
            new LotwReportState(1, 0L, null, null, null, null),
            "removed");
    }

    /**
     * This method takes no lock itself; the two shown callers reach it while holding the instance
     * monitor.
     */
    public void commitLotwReportCredentials(
            LotwReportState update,
            String operation) {
        try {
            // The old values are read before the write so that a failed write can put them back.
            SharedPreferences preferences = this.preferences;
            String previousLogin = preferences.getString(LOTW_LOGIN, null);
            String previousCipher = preferences.getString(LOTW_PASSWORD_CIPHER, null);
            String previousIv = preferences.getString(LOTW_PASSWORD_IV, null);
            String previousStation = preferences.getString(LOTW_STATION, null);
            long previousCheckedAt = preferences.getLong(LOTW_CHECKED_AT, 0L);
            GeneralSecurityException failure = new GeneralSecurityException(
                CodeUtils.concatThree("LoTW report credentials could not be ", operation,
                    " durably."));
            try {
                // Success returns at once. A false commit or an exception falls through to the
                // rollback, and the exception is kept as a suppressed cause.
                if (update.save(preferences).commit()) return;
            } catch (RuntimeException | LinkageError writeFailure) {
                failure.addSuppressed(writeFailure);
            }
            try {
                // On Android, putString with null removes the key, so keys that were absent before
                // the write become absent again.
                if (!preferences.edit()
                    .putString(LOTW_LOGIN, previousLogin)
                    .putString(LOTW_PASSWORD_CIPHER, previousCipher)
                    .putString(LOTW_PASSWORD_IV, previousIv)
                    .putString(LOTW_STATION, previousStation)
                    .putLong(LOTW_CHECKED_AT, previousCheckedAt)
                    .commit()) {
                    failure.addSuppressed(new GeneralSecurityException(
                        "LoTW prior credentials remain in memory; disk rollback failed."));
                }
            } catch (RuntimeException | LinkageError rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            // Once the first write has failed, the method always throws, even when the rollback
            // succeeds; rollback problems travel as suppressed exceptions.
            throw failure;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public synchronized QrzCredentials loadQrzXmlCredentials() {
        try {
            // The username is trimmed and cut to 128 characters before the emptiness check.
            String username = limitShortText(preferences.getString(QRZ_XML_USERNAME, ""));
            String ciphertext = preferences.getString(QRZ_XML_PASSWORD_CIPHER, "");
            String iv = preferences.getString(QRZ_XML_PASSWORD_IV, "");
            // A missing username, ciphertext or IV yields an empty credential tagged 3 rather than
            // an error.
            if (username.isEmpty() || ciphertext == null || ciphertext.isEmpty()
                || iv == null || iv.isEmpty()) {
                return new QrzCredentials(3, "", "");
            }
            try {
                Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getQrzXmlCredentialKey(),
                    new GCMParameterSpec(
                        CLUBLOG_AUTHENTICATION_BITS,
                        Base64.decode(iv, Base64.NO_WRAP)));
                return new QrzCredentials(
                    3,
                    username,
                    new String(
                        cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)),
                        StandardCharsets.UTF_8));
            } catch (IllegalArgumentException exception) {
                // Malformed Base64 becomes a GeneralSecurityException; failures of the GCM check
                // propagate as thrown by the cipher.
                throw new GeneralSecurityException(
                    "Saved QRZ credentials are invalid.", exception);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The same write-then-roll-back pattern as commitLotwReportCredentials, applied to the
     * Callbook username, ciphertext and IV.
     */
    public void commitQrzCallbookCredentials(
            QrzCallbookWrite update,
            String operation) {
        try {
            SharedPreferences preferences = this.preferences;
            // A null read for a missing key is put back with putString(null), which removes the
            // key during rollback.
            String previousUsername = preferences.getString(QRZ_XML_USERNAME, null);
            String previousPassword = preferences.getString(
                QRZ_XML_PASSWORD_CIPHER,
                null);
            String previousIv = preferences.getString(QRZ_XML_PASSWORD_IV, null);
            GeneralSecurityException failure = new GeneralSecurityException(
                CodeUtils.concatThree(
                    "QRZ Callbook credentials could not be ",
                    operation,
                    " durably."));
            try {
                if (update.saveCredentials(preferences).commit()) return;
            } catch (RuntimeException | LinkageError writeFailure) {
                failure.addSuppressed(writeFailure);
            }
            try {
                if (!preferences.edit()
                    .putString(QRZ_XML_USERNAME, previousUsername)
                    .putString(QRZ_XML_PASSWORD_CIPHER, previousPassword)
                    .putString(QRZ_XML_PASSWORD_IV, previousIv)
                    .commit()) {
                    failure.addSuppressed(new GeneralSecurityException(
                        "Prior Callbook credentials were retained in memory; disk rollback was unavailable."));
                }
            } catch (RuntimeException | LinkageError rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            // Always thrown after a failed first write; whether the rollback worked shows only in
            // the suppressed exceptions.
            throw failure;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public synchronized String getQrzApiKey() {
        // Once an encrypted Logbook key exists, the legacy plain-text key is ignored and "" is
        // returned.
        if (preferences.contains(QRZ_LOGBOOK_KEY_CIPHER)) return "";
        return limitApiKey(preferences.getString(LEGACY_QRZ_API_KEY, ""));
    }

    public synchronized QrzCredentials loadQrzLogbookKey() {
        try {
            String ciphertext = preferences.getString(QRZ_LOGBOOK_KEY_CIPHER, "");
            String iv = preferences.getString(QRZ_LOGBOOK_KEY_IV, "");
            // The book id is read even when no key is stored, so an empty-key result still carries
            // it.
            String bookId = limitBookId(
                preferences.getString(QRZ_BOOK_ID, ""));
            if (ciphertext == null || ciphertext.isEmpty()
                || iv == null || iv.isEmpty()) {
                // With no complete ciphertext and IV, the key is empty but the stored book id is
                // returned.
                return new QrzCredentials(4, "", bookId);
            }
            try {
                Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getQrzLogbookCredentialKey(),
                    new GCMParameterSpec(
                        CLUBLOG_AUTHENTICATION_BITS,
                        Base64.decode(iv, Base64.NO_WRAP)));
                return new QrzCredentials(
                    4,
                    limitApiKey(new String(
                        cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)),
                        StandardCharsets.UTF_8)),
                    bookId);
            } catch (IllegalArgumentException exception) {
                throw new GeneralSecurityException(
                    "Saved QRZ Logbook key is invalid.", exception);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public synchronized void saveValidatedQrzLogbook(
            String apiKey,
            DecoderCore identity,
            boolean queueCachedQsos,
            boolean seededHistory,
            long bindingValidatedAt)
            throws GeneralSecurityException {
        // Only identities that pass hasValidIdentity reach storage; anything else throws before
        // encryption.
        if (!identity.hasValidIdentity()) {
            throw new GeneralSecurityException(
                "Validated QRZ Logbook metadata is required.");
        }
        // The identity supplies both the book id and the pending configuration, so on this path
        // the pending keys are always written.
        saveQrzLogbookCredentials(
            apiKey,
            (String) identity.bookId,
            identity,
            queueCachedQsos,
            seededHistory,
            bindingValidatedAt);
    }

    public void saveQrzLogbookCredentials(
            String apiKey,
            String bookId,
            DecoderCore pendingConfiguration,
            boolean queueCachedQsos,
            boolean seededHistory,
            long bindingValidatedAt) {
        try {
            // The key is trimmed and cut to 512 characters before encryption, and a key that is
            // empty after trimming is rejected.
            String normalized = limitApiKey(apiKey);
            if (normalized.isEmpty()) {
                throw new GeneralSecurityException("QRZ Logbook API key is required.");
            }
            Cipher cipher = Cipher.getInstance(CLUBLOG_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getQrzLogbookCredentialKey());
            byte[] ciphertext = cipher.doFinal(
                normalized.getBytes(StandardCharsets.UTF_8));
            // One editor carries the key, IV, book id, the removal of the binding failure and the
            // pending group, so a single commit writes all of them or none.
            SharedPreferences.Editor editor = preferences.edit()
                .putString(QRZ_LOGBOOK_KEY_CIPHER,
                    Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString(QRZ_LOGBOOK_KEY_IV,
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(QRZ_BOOK_ID, limitBookId(bookId))
                .remove(QRZ_BINDING_FAILURE);
            // A null configuration clears any earlier pending group within the same edit.
            if (pendingConfiguration == null) {
                clearPendingQrzLogbook(editor);
            } else {
                // Pending text fields are trimmed and cut to 512 characters, and a negative
                // validation time is stored as 0.
                editor.putBoolean(QRZ_LOGBOOK_PENDING, true)
                    .putString(QRZ_PENDING_OWNER,
                        limitLongText((String) pendingConfiguration.owner))
                    .putString(QRZ_PENDING_NAME,
                        limitLongText((String) pendingConfiguration.name))
                    .putString(QRZ_PENDING_START,
                        limitLongText((String) pendingConfiguration.startDate))
                    .putString(QRZ_PENDING_END,
                        limitLongText((String) pendingConfiguration.endDate))
                    .putBoolean(QRZ_PENDING_BACKFILL, queueCachedQsos)
                    .putBoolean(QRZ_PENDING_HISTORICAL, seededHistory)
                    .putLong(QRZ_PENDING_VALIDATED_AT,
                        Math.max(0L, bindingValidatedAt));
            }
            // A false commit means nothing was written; it is reported as GeneralSecurityException
            // through sneakyThrow.
            if (!editor.commit()) {
                throw new GeneralSecurityException(
                    "QRZ Logbook credentials could not be saved durably.");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public int recoverQrzConfiguration(LocalBookHolder localBookHolder) {
        // Returns exactly what recoverPendingQrzConfig returns, with the same 1, 2 and 3 result
        // codes.
        return recoverPendingQrzConfig(localBookHolder);
    }

    // Returns 1 when nothing is pending, 2 when recovered, 3 when discarded.
    public int recoverPendingQrzConfig(LocalBookHolder localBookHolder) {
        try {
            synchronized (this) {
                // With no pending flag there is nothing to recover, and nothing is written.
                if (!preferences.getBoolean(QRZ_LOGBOOK_PENDING, false)) return 1;
                // The identity is rebuilt from the stored book id and the pending text fields as
                // they were saved.
                DecoderCore identity = new DecoderCore(
                    limitBookId(
                        preferences.getString(QRZ_BOOK_ID, "")),
                    preferences.getString(QRZ_PENDING_OWNER, ""),
                    preferences.getString(QRZ_PENDING_NAME, ""),
                    preferences.getString(QRZ_PENDING_START, ""),
                    preferences.getString(QRZ_PENDING_END, ""));
                QrzCredentials credentials = loadQrzLogbookKey();
                // Recovery needs a valid identity and a stored key that matches its book id, as
                // decided by credentials.matchesSubmode.
                if (identity.hasValidIdentity()
                    && credentials.matchesSubmode((String) identity.bookId)) {
                    // The logbook is handed over before the pending keys are cleared. If clearing
                    // fails afterwards, the pending group stays and a later call replays it.
                    localBookHolder.saveLogbook(
                        identity,
                        preferences.getBoolean(QRZ_PENDING_BACKFILL, false),
                        preferences.getBoolean(QRZ_PENDING_HISTORICAL, false),
                        Math.max(0L, preferences.getLong(QRZ_PENDING_VALIDATED_AT, 0L)));
                    // A failed clear after a successful hand-over throws, so the caller does not
                    // see a finished recovery.
                    if (!clearPendingQrzConfig()) {
                        throw new GeneralSecurityException(
                            "Recovered QRZ configuration could not be finalized durably.");
                    }
                    return 2;
                }
                try {
                    // Disable delivery before clearing the invalid pending configuration.
                    localBookHolder.notifyChanged();
                } catch (RuntimeException | LinkageError exception) {
                    // When notifyChanged fails, the pending group is left in place, so the next
                    // call tries the same path again.
                    throw new GeneralSecurityException(
                        "Invalid pending QRZ configuration could not be disabled.",
                        exception);
                }
                // Reaching here means the configuration could not be recovered; 3 is returned only
                // after its pending keys are durably gone.
                if (!clearPendingQrzConfig()) {
                    throw new GeneralSecurityException(
                        "Invalid pending QRZ configuration could not be cleared.");
                }
                return 3;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public boolean clearPendingQrzConfig() {
        synchronized (this) {
            try {
                // Any RuntimeException or LinkageError, and a false commit, both return false.
                return clearPendingQrzLogbook(preferences.edit()).commit();
            } catch (RuntimeException | LinkageError exception) {
                return false;
            }
        }
    }

    public synchronized boolean clearQrzLogbookKey() {
        // One commit removes the encrypted key, IV, book id, legacy key, binding failure and the
        // whole pending group.
        return clearPendingQrzLogbook(preferences.edit()
            .remove(QRZ_LOGBOOK_KEY_CIPHER)
            .remove(QRZ_LOGBOOK_KEY_IV)
            .remove(QRZ_BOOK_ID)
            .remove(LEGACY_QRZ_API_KEY)
            .remove(QRZ_BINDING_FAILURE)).commit();
    }

    public synchronized boolean getProgramDefault(ActivityKind program, boolean defaultValue) {
        // Only SOTA selects the SOTA key; every other value, null included, selects the POTA key.
        String key = program == ActivityKind.SOTA ? QRZ_SOTA_DEFAULT : QRZ_POTA_DEFAULT;
        // The caller's default is used only while the key is absent.
        return preferences.contains(key) ? preferences.getBoolean(key, defaultValue) : defaultValue;
    }

    public synchronized void setProgramDefault(ActivityKind program, boolean enabled) {
        String key = program == ActivityKind.SOTA ? QRZ_SOTA_DEFAULT : QRZ_POTA_DEFAULT;
        // apply() writes in the background, so this method cannot report a failed write.
        preferences.edit().putBoolean(key, enabled).apply();
    }

    public boolean setActivationDefault(ProgramId program, boolean defaultValue) {
        String key;
        boolean fallback;
        String rollbackFailureMessage;
        // Kind 2 writes the ClubLog default, whose fallback is true; every other kind writes the
        // LoTW default, whose fallback is false. These match the fallbacks in activationDefaults.
        if (kind == 2) {
            key = clublogActivationKey(program);
            fallback = true;
            rollbackFailureMessage = "ClubLog activation default rollback failed.";
        } else {
            key = lotwActivationKey(program);
            fallback = false;
            rollbackFailureMessage = "LoTW activation default rollback failed.";
        }
        // The earlier state is recorded, including whether the key existed, so the rollback can
        // restore or remove it.
        boolean hadPrevious = preferences.contains(key);
        boolean previous = preferences.getBoolean(key, fallback);
        if (preferences.edit().putBoolean(key, defaultValue).commit()) return true;
        SharedPreferences.Editor rollback = preferences.edit();
        // If the key existed, its old value is put back; otherwise it is removed, so a failed
        // write leaves no value behind.
        if (hadPrevious) {
            rollback.putBoolean(key, previous);
        } else {
            rollback.remove(key);
        }
        // A failed rollback is only logged; the method returns false whether or not the rollback
        // worked.
        if (!rollback.commit()) {
            Log3.warn(rollbackFailureMessage);
        }
        return false;
    }

    public boolean putBooleanDurably(String key, boolean value) {
        // The previous value counts as false when the key is missing or holds another type.
        boolean previous = false;
        try {
            previous = preferences.getBoolean(key, false);
        } catch (ClassCastException | LinkageError exception) {
        }
        try {
            if (preferences.edit().putBoolean(key, value).commit()) {
                return true;
            }
        } catch (RuntimeException | LinkageError exception) {
        }
        // Restore the previous value when the durable write failed.
        try {
            // The restore uses apply() and swallows errors, so the caller only learns that the
            // durable write failed.
            preferences.edit().putBoolean(key, previous).apply();
        } catch (RuntimeException | LinkageError exception) {
        }
        return false;
    }

    public boolean saveSpaceWeather(SpaceWeather snapshot) {
        // A null or invalid snapshot returns false without writing.
        if (snapshot == null || !snapshot.isValid()) return false;
        try {
            return preferences.edit()
                .putString(SPACE_WEATHER_SNAPSHOT,
                    snapshot.toJson().toString())
                .commit();
        } catch (Exception exception) {
            // Any exception from building the JSON or from the commit also gives false.
            return false;
        }
    }

    public void saveStationInfo(String callsign, String grid, String operatingJurisdiction) {
        // Callsign and grid are trimmed and uppercased under Locale.US, while the jurisdiction is
        // only trimmed. All three are written with apply(), so no failure is reported.
        String savedCallsign = trimOrEmpty(callsign).toUpperCase(Locale.US);
        String grid2 = trimOrEmpty(grid).toUpperCase(Locale.US);
        preferences.edit()
                .putString(CALLSIGN, savedCallsign)
                .putString(GRID, grid2)
                .putString(OPERATING_JURISDICTION,
                        trimOrEmpty(operatingJurisdiction))
                .apply();
    }

    public ClublogCredentials emptyClublogCredentials() {
        // The stored failure text is carried even in the empty result, so the UI can show why
        // delivery stopped.
        return new ClublogCredentials(
            0L, "", "", "", preferences.getString(CLUBLOG_FAILURE, ""), false);
    }

    /**
     * Loads the Android Keystore, returns the AES key already under the alias, or creates one. The
     * same key serves encryption and decryption, and its material stays inside the Keystore.
     */
    public static SecretKey getClublogCredentialKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // AndroidKeyStore takes a null load parameter; its load failures are wrapped as
            // GeneralSecurityException.
            keyStore.load(null);
        } catch (IOException | CertificateException exception) {
            throw new GeneralSecurityException(
                "Android Keystore is unavailable.", exception);
        }
        Key existingKey = keyStore.getKey(CLUBLOG_KEY_ALIAS, null);
        // An entry that is not a SecretKey, or no entry at all, leads to generating a key.
        if (existingKey instanceof SecretKey) return (SecretKey) existingKey;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The spec allows only GCM with no padding and requires randomized encryption, so
        // encrypting callers must let the provider choose the IV.
        generator.init(new KeyGenParameterSpec.Builder(
            CLUBLOG_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Works the same way as getClublogCredentialKey under the LoTW alias, so LoTW ciphertext
     * decrypts only with this key.
     */
    public static SecretKey getLotwReportCredentialKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException | CertificateException exception) {
            throw new GeneralSecurityException(
                "Android Keystore could not be loaded.", exception);
        }
        Key existing = keyStore.getKey(
            LOTW_REPORT_KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            LOTW_REPORT_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Works the same way for the QRZ Callbook alias; IO and certificate load failures get separate
     * messages here.
     */
    public static SecretKey getQrzXmlCredentialKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException exception) {
            throw new GeneralSecurityException(
                "Android Keystore could not be loaded.", exception);
        } catch (CertificateException exception) {
            throw new GeneralSecurityException(
                "Android Keystore certificate failure.", exception);
        }
        Key existing = keyStore.getKey(QRZ_XML_KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            QRZ_XML_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Works the same way for the QRZ Logbook key alias.
     */
    public static SecretKey getQrzLogbookCredentialKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException | CertificateException exception) {
            throw new GeneralSecurityException(
                "Android Keystore could not be loaded.", exception);
        }
        Key existing = keyStore.getKey(QRZ_LOGBOOK_KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            QRZ_LOGBOOK_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    public static void validateClublogCredentials(
            String email,
            String password,
            String callsign) {
        try {
            if (email == null
                || email.length() > 254
                || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || password == null || password.isEmpty()
                || password.length() > 512
                || !BelletoUtils.hasCallsignShape(callsign)) {
                throw new GeneralSecurityException(
                    "Enter a ClubLog email, application password, and station callsign.");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The log-service defaults of an activation program as saved per program: QRZ Logbook and
     * LoTW off and Club Log on until a default is saved. A null program gives those fallbacks.
     */
    public synchronized ServiceLogFlags activationDefaults(ProgramId program) {
        if (program == null) {
            return new ServiceLogFlags(false, true, false);
        }
        return new ServiceLogFlags(
                preferences.getBoolean(qrzLogbookActivationKey(program), false),
                preferences.getBoolean(clublogActivationKey(program), true),
                preferences.getBoolean(lotwActivationKey(program), false));
    }

    /**
     * Used by all the limit helpers below, so each of them turns null into "" first.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The program id is lowercased under Locale.US and wrapped with prefix and suffix; an id "Abc"
     * gives CLUBLOG_ACTIVATION_DEFAULT + "_abc_v1". A null program logs an error and returns null.
     */
    public static String clublogActivationKey(ProgramId program) {
        if (program == null) {
            Log2.error("Program is required.");
            return null;
        }
        return CLUBLOG_ACTIVATION_DEFAULT + "_"
            + program.id.toLowerCase(Locale.US) + "_v1";
    }

    public static String qrzLogbookActivationKey(ProgramId program) {
        // Unlike the ClubLog and LoTW builders, a null program gives "" here without logging.
        if (program == null) return "";
        return QRZ_ACTIVATION_DEFAULT + "_"
            + program.id.toLowerCase(Locale.US) + "_v1";
    }

    public static String lotwActivationKey(ProgramId program) {
        if (program == null) {
            Log2.error("Program is required.");
            return null;
        }
        return LOTW_ACTIVATION_DEFAULT + "_"
            + program.id.toLowerCase(Locale.US) + "_v1";
    }

    /**
     * Trims, then keeps at most 512 characters; a 600-character value is cut to its first 512.
     */
    public static String limitApiKey(String value) {
        String trimmed = trimOrEmpty(value);
        return trimmed.length() <= 512
            ? trimmed
            : trimmed.substring(0, 512);
    }

    /**
     * Trims, then keeps at most 128 characters.
     */
    public static String limitBookId(String value) {
        String trimmed = trimOrEmpty(value);
        return trimmed.length() <= 128
            ? trimmed
            : trimmed.substring(0, 128);
    }

    /**
     * Trims, then keeps at most 512 characters, the same limit as limitApiKey.
     */
    public static String limitLongText(String value) {
        String trimmed = trimOrEmpty(value);
        return trimmed.length() <= 512
            ? trimmed
            : trimmed.substring(0, 512);
    }

    /**
     * Trims, then keeps at most 128 characters, the same limit as limitBookId.
     */
    public static String limitShortText(String value) {
        String trimmed = trimOrEmpty(value);
        return trimmed.length() <= 128
            ? trimmed
            : trimmed.substring(0, 128);
    }

    /**
     * Only adds removals to the given editor and returns it for chaining; the caller decides when
     * to commit.
     */
    public static SharedPreferences.Editor clearPendingQrzLogbook(
            SharedPreferences.Editor editor) {
        return editor.remove(QRZ_LOGBOOK_PENDING)
            .remove(QRZ_PENDING_OWNER)
            .remove(QRZ_PENDING_NAME)
            .remove(QRZ_PENDING_START)
            .remove(QRZ_PENDING_END)
            .remove(QRZ_PENDING_BACKFILL)
            .remove(QRZ_PENDING_HISTORICAL)
            .remove(QRZ_PENDING_VALIDATED_AT);
    }

    /**
     * Returns the stored selection within the windows that fit band and mode. If no stored id
     * matches, it selects the first filtered window and saves it. The returned list cannot be
     * changed.
     */
    public List<TransmitWindow> selectTakeoffWindows(
            List<TransmitWindow> allWindows,
            Band band,
            FtMode mode) {
        ArrayList<TransmitWindow> filtered = filterTransmitWindows(allWindows, band, mode);
        // When no window fits the band and mode, the empty list is returned and the stored
        // selection is left as is.
        if (filtered.isEmpty()) return Collections.emptyList();
        // The stored ids come from saveSelectedWindows; an absent key reads as an empty set.
        Set<String> persisted = preferences.getStringSet(
            SELECTED_TRANSMIT_WINDOWS,
            Collections.<String>emptySet());
        ArrayList<TransmitWindow> selected = new ArrayList<>();
        for (TransmitWindow window : filtered) {
            // Windows are matched by the id of their record, so a window is kept if its record id
            // was stored.
            if (persisted.contains(window.toRecord().id())) selected.add(window);
        }
        if (!selected.isEmpty()) {
            ArrayList<TransmitWindow> copy = new ArrayList<>(selected.size());
            int size = selected.size();
            for (int index = 0; index < size;) {
                TransmitWindow window = selected.get(index);
                // CodeUtils.addNext returns the next index to visit, and the loop ends only
                // because that index moves forward to size.
                index = CodeUtils.addNext(index, 1, window, copy, window);
            }
            return Collections.unmodifiableList(copy);
        }
        // Nothing persisted matches, so the first window becomes the selection.
        TransmitWindow window = Objects.requireNonNull(filtered.get(0));
        // The chosen window is the first one in comparator order. It is saved with apply(), so
        // later calls find it without choosing again.
        saveSelectedWindows(Collections.singletonList(window));
        ArrayList<TransmitWindow> result =
            new ArrayList<>(Collections.singletonList(window));
        return Collections.unmodifiableList(result);
    }

    public void saveSelection(List<TransmitWindow> windows) {
        saveSelectedWindows(windows);
    }

    public void saveSelectedWindows(List<TransmitWindow> windows) {
        // The linked set drops duplicate ids and skips null windows, while a null list stores an
        // empty set.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (windows != null) {
            for (TransmitWindow window : windows) {
                if (window != null) ids.add(window.toRecord().id());
            }
        }
        // apply() gives no write result, and an empty set makes the next selectTakeoffWindows pick
        // the first window again.
        preferences.edit().putStringSet(SELECTED_TRANSMIT_WINDOWS, ids).apply();
    }

    public static ArrayList<TransmitWindow> filterTransmitWindows(List<TransmitWindow> allWindows, Band band, FtMode mode) {
        ArrayList<TransmitWindow> result = new ArrayList<>();
        // A null list, band or mode yields an empty result rather than an exception.
        if (allWindows == null || band == null || mode == null) return result;
        LinkedHashSet<TransmitWindowRecord> seen = new LinkedHashSet<>();
        for (TransmitWindow candidate : allWindows) {
            if (candidate == null || candidate.mode != mode) continue;
            // The reference frequency is the dial plus the audio offset, for example 14074000 +
            // 1500 = 14075500. A non-positive dial gives 0, which means the band is unknown.
            long reference = candidate.dialFrequencyHz <= 0 ? 0L : candidate.dialFrequencyHz + candidate.audioOffsetHz;
            Band candidateBand = reference <= 0 ? null : Band.fromFrequency(reference);
            // A window whose band cannot be worked out is kept for every band; only a known,
            // different band excludes it.
            if (candidateBand != null && candidateBand != band) continue;
            // Duplicates are dropped by record equality, keeping the first, and the result holds
            // candidate.copy() values.
            if (seen.add(candidate.toRecord())) result.add(candidate.copy());
        }
        // selectTakeoffWindows takes its fallback choice from this order, so changing the
        // comparator changes which window it picks.
        result.sort(new EntryComparator(17));
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast to T unchecked, so the throwable is thrown as-is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t); the method
        // never returns.
        throw (T) thrown;
    }
}
