/*
 * Holds one logged contact as an immutable record. Every constructor ends up in the
 * nineteen-argument one, which trims and upper-cases text, fills defaults, clamps the end time and
 * derives the activator flags. toJson writes the fields plus LogTimestamp text forms of both
 * times. fromJson reads them back, tolerating missing keys and unknown modes, and falls back to
 * the text times when the millisecond values are absent. withReferences and edited rebuild a copy
 * through the same constructor, so changed fields are normalized the same way; identityKey gives
 * the short key that repository loading uses to spot duplicate lines.
 */
package app.belleto.app;

import java.util.Locale;

import org.json.JSONObject;

final class QsoLogEntry {
    final String callsign;
    final long qsoStartMillis;
    final long qsoEndMillis;
    final DigitalMode mode;
    final long frequencyHz;
    final String gridSquare;
    final String myGridSquare;
    final String rstSent;
    final String rstReceived;
    final String stationCallsign;
    final ActivityKind activityKind;
    final String activitySessionId;
    final String myActivityReference;
    final String myPotaLocation;
    final String theirPotaPark;
    final String theirPotaLocation;
    final String theirSotaSummit;
    final boolean theirPotaActivator;
    final boolean theirSotaActivator;

    /**
     * Start-only form: the end time is set equal to the start, and each activator flag is true
     * exactly when the matching park or summit is non-blank.
     */
    QsoLogEntry(String callsign,
                long qsoStartMillis,
                DigitalMode mode,
                long frequencyHz,
                String gridSquare,
                String rstSent,
                String rstReceived,
                String stationCallsign,
                ActivityKind activityKind,
                String activitySessionId,
                String myActivityReference,
                String theirPotaPark,
                String theirSotaSummit) {
        // clean is static, so it can be called inside the this(...) arguments before any field
        // exists.
        this(callsign, qsoStartMillis, qsoStartMillis, mode, frequencyHz, gridSquare,
                rstSent, rstReceived, stationCallsign, activityKind, activitySessionId,
                myActivityReference, theirPotaPark, theirSotaSummit,
                !clean(theirPotaPark).isEmpty(), !clean(theirSotaSummit).isEmpty());
    }

    QsoLogEntry(String callsign,
                long qsoStartMillis,
                long qsoEndMillis,
                DigitalMode mode,
                long frequencyHz,
                String gridSquare,
                String rstSent,
                String rstReceived,
                String stationCallsign,
                ActivityKind activityKind,
                String activitySessionId,
                String myActivityReference,
                String theirPotaPark,
                String theirSotaSummit) {
        this(callsign, qsoStartMillis, qsoEndMillis, mode, frequencyHz, gridSquare,
                rstSent, rstReceived, stationCallsign, activityKind, activitySessionId,
                myActivityReference, theirPotaPark, theirSotaSummit,
                !clean(theirPotaPark).isEmpty(), !clean(theirSotaSummit).isEmpty());
    }

    /**
     * Start-only form with explicit activator flags; the end time equals the start.
     */
    QsoLogEntry(String callsign,
                long qsoStartMillis,
                DigitalMode mode,
                long frequencyHz,
                String gridSquare,
                String rstSent,
                String rstReceived,
                String stationCallsign,
                ActivityKind activityKind,
                String activitySessionId,
                String myActivityReference,
                String theirPotaPark,
                String theirSotaSummit,
                boolean theirPotaActivator,
                boolean theirSotaActivator) {
        this(callsign, qsoStartMillis, qsoStartMillis, mode, frequencyHz, gridSquare,
                rstSent, rstReceived, stationCallsign, activityKind, activitySessionId,
                myActivityReference, theirPotaPark, theirSotaSummit, theirPotaActivator, theirSotaActivator);
    }

    /**
     * Leaves both POTA locations empty.
     */
    QsoLogEntry(String callsign,
                long qsoStartMillis,
                long qsoEndMillis,
                DigitalMode mode,
                long frequencyHz,
                String gridSquare,
                String rstSent,
                String rstReceived,
                String stationCallsign,
                ActivityKind activityKind,
                String activitySessionId,
                String myActivityReference,
                String theirPotaPark,
                String theirSotaSummit,
                boolean theirPotaActivator,
                boolean theirSotaActivator) {
        this(callsign, qsoStartMillis, qsoEndMillis, mode, frequencyHz, gridSquare,
                rstSent, rstReceived, stationCallsign, activityKind, activitySessionId,
                myActivityReference, theirPotaPark, theirSotaSummit, theirPotaActivator, theirSotaActivator,
                "", "");
    }

    /**
     * Leaves myGridSquare empty.
     */
    QsoLogEntry(String callsign,
                long qsoStartMillis,
                long qsoEndMillis,
                DigitalMode mode,
                long frequencyHz,
                String gridSquare,
                String rstSent,
                String rstReceived,
                String stationCallsign,
                ActivityKind activityKind,
                String activitySessionId,
                String myActivityReference,
                String theirPotaPark,
                String theirSotaSummit,
                boolean theirPotaActivator,
                boolean theirSotaActivator,
                String myPotaLocation,
                String theirPotaLocation) {
        this(callsign, qsoStartMillis, qsoEndMillis, mode, frequencyHz, gridSquare,
                rstSent, rstReceived, stationCallsign, activityKind, activitySessionId,
                myActivityReference, theirPotaPark, theirSotaSummit, theirPotaActivator, theirSotaActivator,
                myPotaLocation, theirPotaLocation, "");
    }

    /**
     * Canonical constructor, where all normalization happens; text fields are never null
     * afterwards because null becomes "" through clean or the normalizers.
     */
    QsoLogEntry(String callsign,
                long qsoStartMillis,
                long qsoEndMillis,
                DigitalMode mode,
                long frequencyHz,
                String gridSquare,
                String rstSent,
                String rstReceived,
                String stationCallsign,
                ActivityKind activityKind,
                String activitySessionId,
                String myActivityReference,
                String theirPotaPark,
                String theirSotaSummit,
                boolean theirPotaActivator,
                boolean theirSotaActivator,
                String myPotaLocation,
                String theirPotaLocation,
                String myGridSquare) {
        this.callsign = clean(callsign);
        this.qsoStartMillis = qsoStartMillis;
        // A zero or negative end falls back to the start, and max keeps the end from preceding the
        // start: with start 1000, an end of 0 or 500 gives 1000, and an end of 2000 stays 2000.
        this.qsoEndMillis = Math.max(qsoStartMillis, qsoEndMillis > 0L ? qsoEndMillis : qsoStartMillis);
        this.mode = mode == null ? DigitalMode.FT8 : mode;
        this.frequencyHz = frequencyHz;
        this.gridSquare = clean(gridSquare);
        this.myGridSquare = clean(myGridSquare);
        this.rstSent = clean(rstSent);
        this.rstReceived = clean(rstReceived);
        this.stationCallsign = clean(stationCallsign);
        this.activityKind = activityKind == null ? ActivityKind.NORMAL : activityKind;
        // NORMAL contacts always get the session id "NORMAL", whatever was passed, so they all
        // route to one activity file; for other kinds a null id becomes "".
        this.activitySessionId = clean(this.activityKind == ActivityKind.NORMAL ? "NORMAL" : activitySessionId);
        // NORMAL contacts never carry a reference of their own; other kinds go through
        // ActivityReferences.normalize.
        this.myActivityReference = this.activityKind == ActivityKind.NORMAL ? "" : ActivityReferences.normalize(myActivityReference);
        // My POTA location is kept only when the activity kind is POTA.
        this.myPotaLocation = this.activityKind == ActivityKind.POTA ? PotaLocation.normalize(myPotaLocation) : "";
        this.theirPotaPark = ActivityReferences.normalize(theirPotaPark);
        this.theirPotaLocation = PotaLocation.normalize(theirPotaLocation);
        // The summit gets only trim and upper-case, while the park above goes through
        // ActivityReferences.normalize.
        this.theirSotaSummit = clean(theirSotaSummit);
        // A non-empty park forces the flag to true, so an entry cannot hold a park with the flag
        // false; a true flag with no park is kept.
        this.theirPotaActivator = theirPotaActivator || !this.theirPotaPark.isEmpty();
        this.theirSotaActivator = theirSotaActivator || !this.theirSotaSummit.isEmpty();
    }

    /**
     * Both the raw millisecond values and their text forms are written; fromJson prefers the
     * millisecond values and uses the text only when those are missing or not positive.
     */
    JSONObject toJson() throws Exception {
        JSONObject qso = new JSONObject();
        qso.put("callsign", callsign);
        qso.put("qsoStartMillis", qsoStartMillis);
        qso.put("qsoStartUtc", LogTimestamp.iso8601(qsoStartMillis));
        qso.put("qsoDateUtc", LogTimestamp.adifDate(qsoStartMillis));
        qso.put("qsoTimeUtc", LogTimestamp.adifTime(qsoStartMillis));
        qso.put("qsoEndMillis", qsoEndMillis);
        qso.put("qsoEndUtc", LogTimestamp.iso8601(qsoEndMillis));
        qso.put("qsoEndDateUtc", LogTimestamp.adifDate(qsoEndMillis));
        qso.put("qsoEndTimeUtc", LogTimestamp.adifTime(qsoEndMillis));
        // The mode is stored by enum name and read back with valueOf, so a renamed constant makes
        // older records load as FT8.
        qso.put("mode", mode.name());
        qso.put("frequencyHz", frequencyHz);
        qso.put("gridSquare", gridSquare);
        qso.put("myGridSquare", myGridSquare);
        qso.put("rstSent", rstSent);
        qso.put("rstReceived", rstReceived);
        qso.put("stationCallsign", stationCallsign);
        qso.put("theirPotaPark", theirPotaPark);
        qso.put("theirPotaActivator", theirPotaActivator);
        qso.put("activityKind", activityKind.name());
        qso.put("activitySessionId", activitySessionId);
        qso.put("myActivityReference", myActivityReference);
        qso.put("myPotaLocation", myPotaLocation);
        qso.put("theirSotaSummit", theirSotaSummit);
        qso.put("theirPotaLocation", theirPotaLocation);
        qso.put("theirSotaActivator", theirSotaActivator);
        return qso;
    }

    /**
     * Returns null for null input or a blank callsign; QsoLogRepository.load counts such a null as
     * a malformed line.
     */
    static QsoLogEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        DigitalMode parsedMode = DigitalMode.FT8;
        try {
            // A missing "mode" key yields the FT8 name, and an unrecognized name throws, which is
            // caught below.
            parsedMode = DigitalMode.valueOf(json.optString("mode", DigitalMode.FT8.name()));
        } catch (IllegalArgumentException ignored) {
            // Unknown modes fall back to FT8, but the record itself must still load.
        }
        // The callsign is checked after the mode, so a bad mode alone never rejects a record, but
        // a blank callsign always does.
        String qsoCallsign = json.optString("callsign", "");
        if (qsoCallsign.trim().isEmpty()) {
            return null;
        }
        ActivityKind activityKind = ActivityKind.fromStored(json.optString("activityKind", ActivityKind.NORMAL.name()));
        String activitySessionId = json.optString("activitySessionId", "NORMAL");
        // A missing or non-positive start is rebuilt from the stored text fields, with the current
        // time passed as the last argument.
        long startMillis = json.optLong("qsoStartMillis", -1L);
        if (startMillis <= 0L) {
            startMillis = LogTimestamp.parseUtc(
                    json.optString("qsoStartUtc", ""),
                    json.optString("qsoDateUtc", ""),
                    json.optString("qsoTimeUtc", ""),
                    System.currentTimeMillis());
        }
        // The end is rebuilt the same way, but with the start passed as the last argument; the
        // constructor then clamps it to be no earlier than the start.
        long endMillis = json.optLong("qsoEndMillis", -1L);
        if (endMillis <= 0L) {
            endMillis = LogTimestamp.parseUtc(
                    json.optString("qsoEndUtc", ""),
                    json.optString("qsoEndDateUtc", ""),
                    json.optString("qsoEndTimeUtc", ""),
                    startMillis);
        }
        // The raw park and summit strings also supply the activator defaults below when those keys
        // are absent.
        String theirPark = json.optString("theirPotaPark", "");
        String theirSummit = json.optString("theirSotaSummit", "");
        return new QsoLogEntry(
                qsoCallsign,
                startMillis,
                endMillis,
                parsedMode,
                json.optLong("frequencyHz", 0L),
                json.optString("gridSquare", ""),
                json.optString("rstSent", ""),
                json.optString("rstReceived", ""),
                json.optString("stationCallsign", ""),
                activityKind,
                activitySessionId,
                json.optString("myActivityReference", ""),
                theirPark,
                theirSummit,
                json.optBoolean("theirPotaActivator", !theirPark.trim().isEmpty()),
                json.optBoolean("theirSotaActivator", !theirSummit.trim().isEmpty()),
                json.optString("myPotaLocation", ""),
                json.optString("theirPotaLocation", ""),
                json.optString("myGridSquare", ""));
    }

    /**
     * Returns "" when RadioBand finds no band for the frequency, including a frequency of 0.
     */
    String bandText() {
        RadioBand radioBand = RadioBand.fromFrequency(frequencyHz);
        return radioBand == null ? "" : radioBand.label;
    }

    /**
     * Zero or negative gives ""; otherwise six decimals in MHz, e.g. 14074000 Hz becomes
     * "14.074000", with Locale.US keeping the decimal point a dot.
     */
    String frequencyMhzText() {
        return frequencyHz <= 0L ? ""
                : String.format(Locale.US, "%.6f", frequencyHz / 1_000_000.0d);
    }

    /**
     * Shows the label alone when the kind takes no reference or none is set; otherwise the label,
     * a space and the reference.
     */
    String activityDisplayText() {
        if (!activityKind.requiresReference() || myActivityReference.isEmpty()) {
            return activityKind.label;
        }
        return activityKind.label + " " + myActivityReference;
    }

    /**
     * Swaps my reference and their park, keeping every other field; the old activator flag is
     * passed through, so clearing the park leaves theirPotaActivator as it was.
     */
    QsoLogEntry withReferences(String myReference, String theirPotaPark) {
        return new QsoLogEntry(callsign, qsoStartMillis, qsoEndMillis, mode, frequencyHz,
                gridSquare, rstSent, rstReceived, stationCallsign, activityKind, activitySessionId,
                myReference, theirPotaPark, theirSotaSummit, theirPotaActivator, theirSotaActivator,
                myPotaLocation, theirPotaLocation, myGridSquare);
    }

    /**
     * Only contact details change; station callsign, activity kind, session, my reference,
     * locations, my grid and both activator flags are carried over, so an edit never moves the
     * entry to another activity file.
     */
    QsoLogEntry edited(String newCallsign, long newStartMillis, long newEndMillis, DigitalMode newMode,
                       long newFrequencyHz, String newGridSquare, String newRstSent,
                       String newRstReceived, String newTheirPark, String newTheirSummit) {
        return new QsoLogEntry(newCallsign, newStartMillis, newEndMillis, newMode, newFrequencyHz,
                newGridSquare, newRstSent, newRstReceived, stationCallsign, activityKind,
                activitySessionId, myActivityReference, newTheirPark, newTheirSummit,
                theirPotaActivator, theirSotaActivator, myPotaLocation, theirPotaLocation, myGridSquare);
    }

    /**
     * Deliberately narrower than QsoLogRepository.key: two entries with the same callsign, start
     * and mode but different frequencies share this key, and load keeps only the first.
     */
    String identityKey() {
        return callsign + "|" + qsoStartMillis + "|" + mode.name();
    }

    /**
     * Locale.US keeps upper-casing independent of the device locale.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
