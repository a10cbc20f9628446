/*
 * Holds one radio contact as a normalized, immutable record and converts it to and from JSON. The
 * constructors chain from the short forms down to the full one. That one trims and case-folds
 * text, clamps the end time, checks the established time, builds the activity reference lists from
 * the flat reference strings when none are given, and fills the alias fields. Each with* method
 * returns a rebuilt copy. Those that pass through the 29-argument constructor then reapply the
 * logged mode, band and county, which that constructor resets. fromJson builds a base record and
 * then applies the with* steps in a fixed order. Several key strings built from the fields drive
 * matching and duplicate detection.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned once, in the last constructor; all other constructors and copy methods
 * end up there.
 */
public final class QsoRecord2 {
    public final String recordId;
    public final String callsign;
    public final long startMillis;
    /**
     * Never below startMillis: a missing or earlier end is replaced by the start.
     */
    public final long endMillis;
    public final RadioMode mode;
    public final AdifMode adifMode;
    /**
     * Upper-cased, and replaced by the canonical Band name when Band.fromName recognizes it; an
     * unrecognized value is kept as given.
     */
    public final String adifBand;
    public final long frequencyHz;
    public final String gridSquare;
    public final String myGridSquare;
    public final String rstSent;
    public final String rstReceived;
    public final String contactState;
    public final String contactCounty;
    public final String contactCountry;
    public final String contactDxcc;
    public final String stationCallsign;
    /**
     * Never null; a null argument becomes MessageMode.NORMAL.
     */
    public final MessageMode activityKind;
    /**
     * Null means the contact belongs to no activation program; many keys write "NORMAL" in its
     * place.
     */
    public final ProgramId primaryProgram;
    /**
     * Forced to "NORMAL" whenever primaryProgram is null, whatever the caller passed.
     */
    public final String activitySessionId;
    public final String myActivityReference;
    public final String myPotaLocation;
    public final String theirPotaPark;
    public final String theirPotaLocation;
    public final String theirSotaSummit;
    /**
     * True whenever theirPotaPark is non-empty, even if the caller passed false.
     */
    public final boolean theirPotaActivator;
    public final boolean theirSotaActivator;
    /**
     * Unmodifiable lists, filtered to side 1 (own) or side 2 (theirs), deduplicated and sorted by
     * order.
     */
    public final List<QsoActivityReference> myActivityReferences;
    public final List<QsoActivityReference> theirActivityReferences;
    /**
     * Can only be true when the primary program is POTA.
     */
    public final boolean includePotaReferenceInComment;
    /**
     * Zero unless timeSource is a measured source whose time falls inside the contact window.
     */
    public final long contactEstablishedMillis;
    /**
     * Falls back to 1 when the given source carries no time or its time is out of range.
     */
    public final int timeSource;

    // The same values under the names other callers read them by.
    public final String id;
    public final String key;
    public final String call;
    public final long startTime;
    public final long timestamp;
    public final long timestampMs;
    /**
     * Like timestamp and loggedAt, this holds the contact start time, not the time the record was
     * saved.
     */
    public final long savedAt;
    public final long loggedAt;
    public final long endTime;
    public final long startMs;
    public final long endMs;
    public final long frequency;
    public final String grid;
    /**
     * grid and theirGrid both hold the contact's gridSquare; the own grid is in myGrid.
     */
    public final String theirGrid;
    public final String myGrid;
    public final String sentReport;
    public final String receivedReport;
    public final String stationCall;
    public final String station;
    public final String country;
    public final String state;
    public final String dxcc;
    public final String sessionId;
    public final String exchangeId;
    public final String reference;
    /** The own activation's further items (its POTA location codes, a comma list). */
    public final String extras;
    public final String potaRef;
    public final String sotaRef;
    /**
     * The contact's POTA park string when it is non-empty, otherwise the SOTA summit string.
     */
    public final String theirReference;
    public final boolean potaActivator;
    public final boolean sotaActivator;
    public final MessageMode activity;
    public final ProgramId programId;
    public final List<QsoActivityReference> myReferences;
    public final List<QsoActivityReference> theirReferences;
    /**
     * The same list object as myActivityReferences and myReferences.
     */
    public final List<QsoActivityReference> programRefs;
    /**
     * Computed once during construction, so it reflects the adifBand and frequencyHz set at that
     * time.
     */
    public final String bandName;
    public final String loggedBand;
    /**
     * Name form of timeSource, produced by CodeUtils.timeSourceName.
     */
    public final String contactTimeSource;

    /**
     * Short form for new contacts: it supplies a random record id and takes the primary program
     * from activityKind. It leaves both reference lists null, so they are built from the flat
     * reference strings.
     */
    public QsoRecord2(
        String callsign,
        long startMillis,
        long endMillis,
        RadioMode mode,
        long frequencyHz,
        String gridSquare,
        String rstSent,
        String rstReceived,
        String stationCallsign,
        MessageMode activityKind,
        String activitySessionId,
        String myActivityReference,
        String theirPotaPark,
        String theirSotaSummit,
        boolean theirPotaActivator,
        boolean theirSotaActivator,
        String myPotaLocation,
        String theirPotaLocation,
        String myGridSquare,
        boolean includePotaReferenceInComment
    ) {
        // A fresh UUID on each call means two records built from the same data get different ids;
        // fromJson replaces this id later.
        this(
            UUID.randomUUID().toString(),
            callsign,
            startMillis,
            endMillis,
            mode,
            frequencyHz,
            gridSquare,
            rstSent,
            rstReceived,
            stationCallsign,
            activityKind,
            activityKind == null ? null : activityKind.program,
            activitySessionId,
            myActivityReference,
            theirPotaPark,
            theirSotaSummit,
            theirPotaActivator,
            theirSotaActivator,
            myPotaLocation,
            theirPotaLocation,
            myGridSquare,
            includePotaReferenceInComment
        );
    }

    /**
     * Adds an explicit id and program. It passes null lists so references are derived, empty
     * state, country and DXCC, no established time, and time source 1.
     */
    public QsoRecord2(
        String recordId,
        String callsign,
        long startMillis,
        long endMillis,
        RadioMode mode,
        long frequencyHz,
        String gridSquare,
        String rstSent,
        String rstReceived,
        String stationCallsign,
        MessageMode activityKind,
        ProgramId primaryProgram,
        String activitySessionId,
        String myActivityReference,
        String theirPotaPark,
        String theirSotaSummit,
        boolean theirPotaActivator,
        boolean theirSotaActivator,
        String myPotaLocation,
        String theirPotaLocation,
        String myGridSquare,
        boolean includePotaReferenceInComment
    ) {
        this(
            recordId, callsign, startMillis, endMillis, mode, frequencyHz, gridSquare, rstSent, rstReceived,
            stationCallsign, activityKind, primaryProgram, activitySessionId, myActivityReference, theirPotaPark,
            theirSotaSummit, theirPotaActivator, theirSotaActivator, myPotaLocation, theirPotaLocation, myGridSquare,
            includePotaReferenceInComment, null, null, "", "", "", 0L,
            1
        );
    }

    /**
     * Chooses the logged mode from the radio mode: OTHER gets an AdifMode with mode "UNKNOWN", any
     * other mode gets AdifMode.forMode. Band and county are left empty, which is why copies built
     * through here reapply them afterwards.
     */
    public QsoRecord2(
        String recordId,
        String callsign,
        long startMillis,
        long endMillis,
        RadioMode mode,
        long frequencyHz,
        String gridSquare,
        String rstSent,
        String rstReceived,
        String stationCallsign,
        MessageMode activityKind,
        ProgramId primaryProgram,
        String activitySessionId,
        String myActivityReference,
        String theirPotaPark,
        String theirSotaSummit,
        boolean theirPotaActivator,
        boolean theirSotaActivator,
        String myPotaLocation,
        String theirPotaLocation,
        String myGridSquare,
        boolean includePotaReferenceInComment,
        List<QsoActivityReference> myActivityReferences,
        List<QsoActivityReference> theirActivityReferences,
        String contactState,
        String contactCountry,
        String contactDxcc,
        long contactEstablishedMillis,
        int timeSource
    ) {
        this(
            recordId, callsign, startMillis, endMillis, mode, frequencyHz, gridSquare, rstSent, rstReceived,
            stationCallsign, activityKind, primaryProgram, activitySessionId, myActivityReference, theirPotaPark,
            theirSotaSummit, theirPotaActivator, theirSotaActivator, myPotaLocation, theirPotaLocation, myGridSquare,
            includePotaReferenceInComment, myActivityReferences, theirActivityReferences, contactState, contactCountry,
            contactDxcc, contactEstablishedMillis, timeSource,
            mode == RadioMode.OTHER ? new AdifMode(1, "UNKNOWN", "") : AdifMode.forMode(mode), "", ""
        );
    }

    /**
     * The full constructor; every other path reaches it. Derived fields are set after the fields
     * they read.
     */
    public QsoRecord2(
        String recordId,
        String callsign,
        long startMillis,
        long endMillis,
        RadioMode mode,
        long frequencyHz,
        String gridSquare,
        String rstSent,
        String rstReceived,
        String stationCallsign,
        MessageMode activityKind,
        ProgramId primaryProgram,
        String activitySessionId,
        String myActivityReference,
        String theirPotaPark,
        String theirSotaSummit,
        boolean theirPotaActivator,
        boolean theirSotaActivator,
        String myPotaLocation,
        String theirPotaLocation,
        String myGridSquare,
        boolean includePotaReferenceInComment,
        List<QsoActivityReference> myActivityReferences,
        List<QsoActivityReference> theirActivityReferences,
        String contactState,
        String contactCountry,
        String contactDxcc,
        long contactEstablishedMillis,
        int timeSource,
        AdifMode adifMode,
        String adifBand,
        String contactCounty
    ) {
        this.recordId = lowerTrimmed(recordId);
        this.callsign = upperTrimmed(callsign);
        this.startMillis = startMillis;
        // Example: start 1000 with end 0 gives 1000, end 500 gives 1000, and end 2000 stays 2000.
        this.endMillis = Math.max(startMillis, endMillis > 0L ? endMillis : startMillis);
        // Sources 0 and 1 carry no established time; others must fall inside the QSO window.
        boolean measuredTime = timeSource != 0
            && timeSource != 1
            && contactEstablishedMillis >= startMillis
            && contactEstablishedMillis <= this.endMillis;
        // Example: source 3 with established 1500 in a window 1000..2000 is kept. With established
        // 2500 the record stores source 1 and time 0.
        this.timeSource = measuredTime ? timeSource : 1;
        this.contactEstablishedMillis = measuredTime ? contactEstablishedMillis : 0L;
        // A null mode is rejected before any field that depends on it is set.
        if (mode == null) {
            Checks.fail("QSO mode is required.");
            throw null;
        }
        this.mode = mode;
        this.adifMode = adifMode;
        // Example: " 20m " becomes "20M" before the Band lookup; a name Band does not know stays
        // in that upper-cased form.
        String selectedBand = upperTrimmed(adifBand);
        Band referenceBand = Band.fromName(selectedBand);
        this.adifBand = referenceBand == null ? selectedBand : referenceBand.name;
        this.frequencyHz = frequencyHz;
        this.gridSquare = upperTrimmed(gridSquare);
        this.rstSent = upperTrimmed(rstSent);
        this.rstReceived = upperTrimmed(rstReceived);
        this.stationCallsign = upperTrimmed(stationCallsign);
        this.contactCounty = upperTrimmed(contactCounty);
        this.contactCountry = upperTrimmed(contactCountry);
        this.contactDxcc = upperTrimmed(contactDxcc);
        this.contactState = upperTrimmed(contactState);
        this.myGridSquare = upperTrimmed(myGridSquare);
        this.activityKind = activityKind == null ? MessageMode.NORMAL : activityKind;
        this.primaryProgram = primaryProgram;
        this.activitySessionId = upperTrimmed(primaryProgram == null ? "NORMAL" : activitySessionId);
        // The own reference string is cleared when there is no program, so a stray reference
        // cannot survive without one.
        this.myActivityReference = primaryProgram == null
            ? ""
            : OperatorUtils.normalizeCallsigns(myActivityReference);
        // The own POTA location is kept only for POTA activations; any other program stores "".
        this.myPotaLocation = ProgramId.POTA.equals(primaryProgram)
            ? StationUtils.normalizeCallsign(myPotaLocation)
            : "";
        this.theirPotaPark = OperatorUtils.normalizeCallsigns(theirPotaPark);
        this.theirPotaLocation = StationUtils.normalizeCallsign(theirPotaLocation);
        this.theirSotaSummit = upperTrimmed(theirSotaSummit);
        // A present park or summit forces the matching activator flag to true; the caller's flag
        // can only add, not remove.
        this.theirPotaActivator = theirPotaActivator || !this.theirPotaPark.isEmpty();
        this.theirSotaActivator = theirSotaActivator || !this.theirSotaSummit.isEmpty();
        // Without explicit lists, references are derived from the flat reference fields.
        List<QsoActivityReference> sourceMine;
        // A null list means derive the references; a non-null list, even an empty one, is used as
        // given.
        if (myActivityReferences == null) {
            if (primaryProgram == null) {
                sourceMine = Collections.emptyList();
            } else {
                sourceMine = new ArrayList<>();
                int ordinal = 0;
                // Each parsed own reference gets side 1, the primary program, an empty name, the
                // own POTA location as jurisdiction, and its parse position as order.
                for (String reference : OperatorUtils.parseCallsigns(this.myActivityReference)) {
                    sourceMine.add(new QsoActivityReference(1, primaryProgram, reference, "", this.myPotaLocation,
                        ordinal));
                    ordinal++;
                }
            }
        } else {
            sourceMine = myActivityReferences;
        }
        // Entries in a supplied list whose side is not 1 are dropped here.
        this.myActivityReferences = normalizeReferences(1, sourceMine);
        List<QsoActivityReference> sourceTheirs;
        if (theirActivityReferences == null) {
            sourceTheirs = new ArrayList<>();
            int ordinal = 0;
            // Parks get ordinals first and summits continue the count, so parks sort ahead of
            // summits. Example: parks "A, B" and summit "S" get orders 0, 1 and 2.
            for (String reference : OperatorUtils.parseCallsigns(this.theirPotaPark)) {
                sourceTheirs.add(new QsoActivityReference(2, ProgramId.POTA, reference, "", this.theirPotaLocation,
                    ordinal));
                ordinal++;
            }
            for (String reference : OperatorUtils.parseCallsigns(this.theirSotaSummit)) {
                sourceTheirs.add(new QsoActivityReference(2, ProgramId.SOTA, reference, "", "", ordinal));
                ordinal++;
            }
        } else {
            sourceTheirs = theirActivityReferences;
        }
        this.theirActivityReferences = normalizeReferences(2, sourceTheirs);
        // Forced false unless the primary program is POTA.
        this.includePotaReferenceInComment = ProgramId.POTA.equals(primaryProgram)
            && includePotaReferenceInComment;
        this.id = this.recordId;
        this.key = this.recordId;
        this.call = this.callsign;
        this.startTime = startMillis;
        this.timestamp = startMillis;
        this.timestampMs = startMillis;
        this.savedAt = startMillis;
        this.loggedAt = startMillis;
        this.endTime = this.endMillis;
        this.startMs = this.startMillis;
        this.endMs = this.endMillis;
        this.frequency = frequencyHz;
        this.grid = this.gridSquare;
        this.theirGrid = this.gridSquare;
        this.myGrid = this.myGridSquare;
        this.sentReport = this.rstSent;
        this.receivedReport = this.rstReceived;
        this.stationCall = this.stationCallsign;
        this.station = this.stationCallsign;
        this.country = this.contactCountry;
        this.state = this.contactState;
        this.dxcc = this.contactDxcc;
        this.sessionId = this.activitySessionId;
        this.exchangeId = this.activitySessionId;
        this.reference = this.myActivityReference;
        this.extras = this.myPotaLocation;
        this.potaRef = this.theirPotaPark;
        this.sotaRef = this.theirSotaSummit;
        // Example: park "" and summit "S-1" give "S-1"; when a park is present the summit is not
        // shown here.
        this.theirReference = this.theirPotaPark.isEmpty() ? this.theirSotaSummit : this.theirPotaPark;
        this.potaActivator = this.theirPotaActivator;
        this.sotaActivator = this.theirSotaActivator;
        this.activity = this.activityKind;
        this.programId = primaryProgram;
        this.myReferences = this.myActivityReferences;
        this.theirReferences = this.theirActivityReferences;
        this.programRefs = this.myActivityReferences;
        // Must run after adifBand and frequencyHz are assigned, since adifBandName reads both.
        this.bandName = adifBandName();
        this.loggedBand = this.adifBand;
        this.contactTimeSource = CodeUtils.timeSourceName(this.timeSource);
    }

    /**
     * Returns null for a null object, an unrecognized mode or a blank callsign instead of throwing
     * for them. The steps below run in order: base record, activity, contact details, logged mode,
     * record id, time source.
     */
    public static QsoRecord2 fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        RadioMode mode = RadioMode.parseOrNull(object.optString("mode", ""));
        if (mode == null) {
            return null;
        }
        String callsign = object.optString("callsign", "");
        if (callsign.trim().isEmpty()) return null;
        // A missing activityKind is read as "NORMAL".
        var activityKind = MessageMode.parse(object.optString("activityKind", "NORMAL"));
        ProgramId primaryProgram = null;
        // An unknown primaryProgramId is ignored, and the program then comes from the activity
        // kind.
        try {
            primaryProgram = ProgramId.of(object.optString("primaryProgramId", ""));
        } catch (IllegalArgumentException ignored) {
        }
        if (primaryProgram == null) {
            primaryProgram = activityKind.program;
        }
        String activitySessionId = object.optString("activitySessionId", "NORMAL");
        // A missing or non-positive qsoStartMillis falls back to the UTC text fields. The current
        // clock reading is passed to resolveTimestamp along with them.
        long startMillis = object.optLong("qsoStartMillis", -1L);
        if (startMillis <= 0L) {
            startMillis = DateUtils.resolveTimestamp(
                Clock.now.getAsLong(),
                object.optString("qsoStartUtc", ""),
                object.optString("qsoDateUtc", ""),
                object.optString("qsoTimeUtc", "")
            );
        }
        // Resolved like the start, but startMillis is passed instead of the clock; the constructor
        // later lifts any end below the start.
        long endMillis = object.optLong("qsoEndMillis", -1L);
        if (endMillis <= 0L) {
            endMillis = DateUtils.resolveTimestamp(
                startMillis,
                object.optString("qsoEndUtc", ""),
                object.optString("qsoEndDateUtc", ""),
                object.optString("qsoEndTimeUtc", "")
            );
        }
        String theirPotaPark = object.optString("theirPotaPark", "");
        String theirSotaSummit = object.optString("theirSotaSummit", "");
        // The base record gets a random id and references derived from the flat strings; both may
        // be replaced below.
        var record = new QsoRecord2(
            callsign,
            startMillis,
            endMillis,
            mode,
            object.optLong("frequencyHz", 0L),
            object.optString("gridSquare", ""),
            object.optString("rstSent", ""),
            object.optString("rstReceived", ""),
            object.optString("stationCallsign", ""),
            activityKind,
            activitySessionId,
            object.optString("myActivityReference", ""),
            theirPotaPark,
            theirSotaSummit,
            object.optBoolean("theirPotaActivator", !theirPotaPark.trim().isEmpty()),
            object.optBoolean("theirSotaActivator", !theirSotaSummit.trim().isEmpty()),
            object.optString("myPotaLocation", ""),
            object.optString("theirPotaLocation", ""),
            object.optString("myGridSquare", ""),
            object.optBoolean("includePotaReferenceInComment", false)
        );
        // Arrays that are missing, empty, or whose items all fail parsing yield empty lists. The
        // derived lists are then kept.
        var myRefs = parseReferences(object.optJSONArray("myActivityReferences"), 1);
        var theirRefs = parseReferences(object.optJSONArray("theirActivityReferences"), 2);
        // withActivity rebuilds the flat reference strings from the lists, so list contents win
        // over the stored flat strings. It also re-derives activityKind from the program.
        record = record.withActivity(
                primaryProgram,
                activitySessionId,
                myRefs.isEmpty() ? record.myActivityReferences : myRefs,
                theirRefs.isEmpty() ? record.theirActivityReferences : theirRefs
            )
            .withContactDetails(
                object.optString("contactState", ""),
                object.optString("contactCountry", ""),
                object.optString("contactDxcc", ""),
                object.optString("contactCounty", "")
            );
        String recordId = lowerTrimmed(object.optString("recordId", ""));
        String loggedMode = object.optString("adifMode", "");
        // The logged mode is applied only when one was stored; withAdifMode refuses one that
        // resolves to a different radio mode.
        if (!loggedMode.isEmpty()) {
            record = record.withAdifMode(new AdifMode(
                1,
                loggedMode,
                object.optString("adifSubmode", "")
            ), object.optString("adifBand", ""));
        }
        // Runs after the logged mode is set because legacyRecordId includes
        // adifMode.toLogString(). A record without a stored id thus always gets the same derived
        // id.
        record = record.withRecordId(recordId.isEmpty() ? record.legacyRecordId() : recordId);
        long establishedMillis = object.optLong("contactEstablishedMillis", 0L);
        int timeSource;
        try {
            // An unrecognized time source name falls back to source 1.
            timeSource = CodeUtils.timeSourceFromName(object.optString("contactTimeSource", ""));
        } catch (IllegalArgumentException ignored) {
            timeSource = 1;
        }
        // Applied last; the constructor still drops an established time outside the start..end
        // window.
        return record.withTimeSource(timeSource, establishedMillis);
    }

    /**
     * Returns this for a blank id or the same id, so a record cannot lose its id this way.
     */
    public QsoRecord2 withRecordId(String recordId) {
        String normalized = lowerTrimmed(recordId);
        if (normalized.isEmpty() || normalized.equals(this.recordId)) {
            return this;
        }
        // The 29-argument constructor resets logged mode, band and county, so they are restored by
        // the two chained calls.
        return new QsoRecord2(
            normalized, callsign, startMillis, endMillis, mode, frequencyHz, gridSquare,
            rstSent, rstReceived, stationCallsign, activityKind, primaryProgram,
            activitySessionId, myActivityReference, theirPotaPark, theirSotaSummit,
            theirPotaActivator, theirSotaActivator, myPotaLocation, theirPotaLocation,
            myGridSquare, includePotaReferenceInComment, myActivityReferences,
            theirActivityReferences, contactState, contactCountry, contactDxcc,
            contactEstablishedMillis, timeSource
        )
            .withAdifMode(adifMode, adifBand)
            .withContactCounty(contactCounty);
    }

    /**
     * Joins the reference texts of one program in list order. Example: POTA refs "A" and "B" plus
     * a SOTA ref give "A, B". A null program or list gives "".
     */
    public static String joinProgramReferences(ProgramId program, List<QsoActivityReference> references) {
        ArrayList<String> values = new ArrayList<>();
        if (references != null) {
            for (QsoActivityReference reference : references) {
                if (reference != null && program != null && program.equals(reference.program)) {
                    values.add(reference.reference);
                }
            }
        }
        return String.join(", ", values);
    }

    /**
     * Drops nulls and entries of the other side, keeps the first entry of each program and
     * reference pair, then sorts by order. List.sort is stable, so equal orders keep list order.
     * The result is a fresh unmodifiable list.
     */
    public static List<QsoActivityReference> normalizeReferences(int side,
                                                                 List<QsoActivityReference> values) {
        var kept = new ArrayList<QsoActivityReference>();
        var seen = new LinkedHashSet<String>();
        if (values != null) {
            for (QsoActivityReference value : values) {
                if (value != null && value.side == side
                    && seen.add(value.program.id + '\u001F' + value.reference)) {
                    kept.add(value);
                }
            }
        }
        kept.sort(Comparator.comparingInt(reference -> reference.order));
        ArrayList<QsoActivityReference> copy = new ArrayList<>(kept.size());
        for (QsoActivityReference reference : kept) {
            copy.add(reference);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Skips entries that are not objects, have an unknown program, or are rejected by the
     * QsoActivityReference constructor. A missing ordinal defaults to the array index. The
     * returned list is mutable and not yet normalized.
     */
    public static ArrayList<QsoActivityReference> parseReferences(
        JSONArray array,
        int side
    ) {
        var refs = new ArrayList<QsoActivityReference>();
        if (array == null) {
            return refs;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            if (value == null) {
                continue;
            }
            ProgramId program = null;
            try {
                program = ProgramId.of(value.optString("programId", ""));
            } catch (IllegalArgumentException ignored) {
            }
            if (program == null) {
                continue;
            }
            try {
                refs.add(new QsoActivityReference(
                    side,
                    program,
                    value.optString("reference", ""),
                    value.optString("name", ""),
                    value.optString("jurisdiction", ""),
                    value.optInt("ordinal", i)
                ));
            } catch (IllegalArgumentException ignored) {
                // Ignore malformed external references while preserving the QSO.
            }
        }
        return refs;
    }

    /**
     * Writes the same keys parseReferences reads: note goes to "name", operator to "jurisdiction",
     * order to "ordinal". The list must not be null.
     */
    public static JSONArray referencesToJson(List<QsoActivityReference> references)
            throws JSONException {
        var array = new JSONArray();
        for (QsoActivityReference value : references) {
            JSONObject item = new JSONObject();
            item.put("programId", value.program.id);
            item.put("reference", value.reference);
            item.put("name", value.note);
            item.put("jurisdiction", value.operator);
            item.put("ordinal", value.order);
            array.put(item);
        }
        return array;
    }

    /**
     * Null becomes "". Locale.US keeps case mapping independent of the device locale, which
     * matters for letters such as i in Turkish.
     */
    public static String upperTrimmed(String value) {
        return Optional.ofNullable(value)
            .map(String::trim)
            .map(v -> v.toUpperCase(Locale.US))
            .orElse("");
    }

    public static String lowerTrimmed(String value) {
        return Optional.ofNullable(value)
            .map(String::trim)
            .map(v -> v.toLowerCase(Locale.US))
            .orElse("");
    }

    /**
     * Example: a program without a definition, id X, and reference "R1" gives "X R1". Without a
     * program or own reference the activity kind's label is used.
     */
    public String activityLabel() {
        ProgramId program = primaryProgram;
        if (program != null && !myActivityReference.isEmpty()) {
            var definition = ActivationPrograms.findByKey(program);
            return (definition == null ? program.id : definition.label) + " " + myActivityReference;
        }
        return activityKind.label;
    }

    /**
     * When both ids are non-empty they alone decide the result. Otherwise the comparison keys
     * decide, so records with different ids never match.
     */
    public boolean matchesRecord(QsoRecord2 other) {
        if (other == null) {
            return false;
        }
        String otherId = other.recordId;
        if (!recordId.isEmpty() && !otherId.isEmpty()) return recordId.equals(otherId);

        return comparisonKey().equals(other.comparisonKey());
    }

    /**
     * Includes the station callsign, exact start millis, session id and own grid; excludes signal
     * reports, end time and activator flags.
     */
    public String dedupeKey() {
        return stationCallsign + "|" +
            callsign + "|" +
            startMillis + "|" +
            adifMode.toLogString() + "|" +
            bandOrFrequencyKey() + "|" +
            (primaryProgram == null ? "NORMAL" : primaryProgram.id) + "|" +
            activitySessionId + "|" +
            myActivityReference + "|" +
            myGridSquare + "|" +
            myPotaLocation + "|" +
            theirPotaPark + "|" +
            theirPotaLocation + "|" +
            theirSotaSummit;
    }

    /**
     * Tells whether recordId is one of three ids derivable from the data: legacyRecordId, the v1
     * exchange hash, or the v2 exchange hash. v1 covers mode name and frequency and is tried only
     * when toRigMode gives a mode. v2 covers only the calls, start and session.
     */
    public boolean matchesRecordId() {
        var mode = this.mode.toRigMode();
        String activity = this.activitySessionId;
        var startedAt = this.startMillis;
        String fromCallsign = this.callsign;
        String toCallsign = this.stationCallsign;
        // The station callsign comes before the contact's callsign in both strings; swapping them
        // would yield different ids.
        String legacyV1 = mode == null ? "" : "belleto-exchange-v1|" +
            BelletoUtils.normalizeUpper(toCallsign) + '|' +
            BelletoUtils.normalizeUpper(fromCallsign) + '|' +
            startedAt + '|' +
            mode.name() + '|' +
            frequencyHz + '|' +
            activity;
        String legacyV2 = "belleto-exchange-v2|" +
            BelletoUtils.normalizeUpper(toCallsign) + '|' +
            BelletoUtils.normalizeUpper(fromCallsign) + '|' +
            startedAt + '|' +
            activity;
        return recordId.equals(legacyRecordId())
            || !legacyV1.isEmpty() && recordId.equals(
                UUID.nameUUIDFromBytes(legacyV1.getBytes(StandardCharsets.UTF_8)).toString()
            )
            || recordId.equals(
                UUID.nameUUIDFromBytes(legacyV2.getBytes(StandardCharsets.UTF_8)).toString()
            );
    }

    /**
     * Uses whole seconds, so starts 1000 ms and 1999 ms give the same key. It omits session id,
     * own grid, own POTA location and activator flags, so such edits still count as the same
     * contact.
     */
    public String exchangeKey() {
        return stationCallsign + "|" +
            callsign + "|" +
            (startMillis / 1_000L) + "|" +
            adifMode.toLogString() + "|" +
            bandOrFrequencyKey() + "|" +
            (primaryProgram == null ? "NORMAL" : primaryProgram.id) + "|" +
            myActivityReference + "|" +
            theirPotaPark + "|" +
            theirPotaLocation + "|" +
            theirSotaSummit;
    }

    public boolean hasPrimaryProgram() {
        return primaryProgram != null;
    }

    public QsoRecord2 withContactCounty(String value) {
        return withContactDetails(contactState, contactCountry, contactDxcc, value);
    }

    /**
     * Returns this when neither value changes. Otherwise it rebuilds, and the constructor may
     * still turn the request into source 1 with time 0.
     */
    public QsoRecord2 withTimeSource(int source, long establishedMillis) {
        if (establishedMillis == contactEstablishedMillis && source == timeSource) {
            return this;
        }
        return new QsoRecord2(
            recordId, callsign, startMillis, endMillis, mode, frequencyHz,
            gridSquare, rstSent, rstReceived, stationCallsign, activityKind,
            primaryProgram, activitySessionId, myActivityReference, theirPotaPark,
            theirSotaSummit, theirPotaActivator, theirSotaActivator, myPotaLocation,
            theirPotaLocation, myGridSquare, includePotaReferenceInComment,
            myActivityReferences, theirActivityReferences, contactState, contactCountry,
            contactDxcc, establishedMillis, source
        )
            .withAdifMode(adifMode, adifBand)
            .withContactCounty(contactCounty);
    }

    /**
     * activityKind follows the program: POTA, SOTA, or NORMAL for anything else including null.
     * The flat strings are rebuilt from the lists; the own reference uses only entries of the
     * primary program.
     */
    public QsoRecord2 withActivity(
        ProgramId primaryProgram,
        String activitySessionId,
        List<QsoActivityReference> myReferences,
        List<QsoActivityReference> theirReferences
    ) {
        var activityKind = ProgramId.POTA.equals(primaryProgram)
            ? MessageMode.POTA
            : ProgramId.SOTA.equals(primaryProgram)
            ? MessageMode.SOTA
            : MessageMode.NORMAL;
        String myReference = joinProgramReferences(primaryProgram, myReferences);
        String theirPotaPark = joinProgramReferences(ProgramId.POTA, theirReferences);
        String theirSotaSummit = joinProgramReferences(ProgramId.SOTA, theirReferences);
        return new QsoRecord2(
            recordId, callsign, startMillis, endMillis, mode, frequencyHz,
            gridSquare, rstSent, rstReceived, stationCallsign, activityKind,
            primaryProgram, activitySessionId, myReference, theirPotaPark,
            theirSotaSummit, theirPotaActivator, theirSotaActivator, myPotaLocation,
            theirPotaLocation, myGridSquare, includePotaReferenceInComment,
            myReferences, theirReferences, contactState, contactCountry,
            contactDxcc, contactEstablishedMillis, timeSource
        )
            .withAdifMode(adifMode, adifBand)
            .withContactCounty(contactCounty);
    }

    /**
     * Values are normalized before the comparison, so differences only in case or spaces return
     * this. This path calls the full constructor directly and keeps logged mode and band.
     */
    public QsoRecord2 withContactDetails(
        String state,
        String country,
        String dxcc,
        String county
    ) {
        String normalizedState = upperTrimmed(state);
        String normalizedCountry = upperTrimmed(country);
        String normalizedDxcc = upperTrimmed(dxcc);
        String normalizedCounty = upperTrimmed(county);
        if (normalizedState.equals(contactState)
            && normalizedCountry.equals(contactCountry)
            && normalizedDxcc.equals(contactDxcc)
            && normalizedCounty.equals(contactCounty)) {
            return this;
        }
        return new QsoRecord2(
            recordId, callsign, startMillis, endMillis, mode, frequencyHz,
            gridSquare, rstSent, rstReceived, stationCallsign, activityKind,
            primaryProgram, activitySessionId, myActivityReference, theirPotaPark,
            theirSotaSummit, theirPotaActivator, theirSotaActivator, myPotaLocation,
            theirPotaLocation, myGridSquare, includePotaReferenceInComment,
            myActivityReferences, theirActivityReferences, normalizedState,
            normalizedCountry, normalizedDxcc, contactEstablishedMillis, timeSource,
            adifMode, adifBand, normalizedCounty
        );
    }

    /**
     * The band is normalized as in the constructor so the unchanged check compares like with like.
     * A mode and submode the resolver does not know count as OTHER and are accepted only on an
     * OTHER record.
     */
    public QsoRecord2 withAdifMode(AdifMode loggedMode, String band) {
        if (loggedMode == null) {
            Checks.fail("Logged mode is required.");
            return null;
        }
        String normalizedMode = loggedMode.mode;
        String normalizedSubmode = loggedMode.submode;
        String normalizedBand = upperTrimmed(band);
        Band referenceBand = Band.fromName(normalizedBand);
        if (referenceBand != null) normalizedBand = referenceBand.name;

        if (normalizedMode.equals(this.adifMode.mode)
            && normalizedSubmode.equals(this.adifMode.submode)
            && normalizedBand.equals(this.adifBand)) {
            return this;
        }
        var resolvedMode = Optional.ofNullable(RadioMode.resolve(normalizedMode, normalizedSubmode))
            .orElse(RadioMode.OTHER);
        if (resolvedMode != mode) {
            Checks.fail("Logged mode conflicts with the QSO mode.");
            return null;
        }
        return new QsoRecord2(
            recordId, callsign, startMillis, endMillis, mode, frequencyHz, gridSquare,
            rstSent, rstReceived, stationCallsign, activityKind, primaryProgram,
            activitySessionId, myActivityReference, theirPotaPark, theirSotaSummit,
            theirPotaActivator, theirSotaActivator, myPotaLocation, theirPotaLocation,
            myGridSquare, includePotaReferenceInComment, myActivityReferences,
            theirActivityReferences, contactState, contactCountry, contactDxcc,
            contactEstablishedMillis, timeSource, loggedMode, normalizedBand, contactCounty
        );
    }

    /**
     * Own references are replaced by the activation's references on side 1. The label is stored as
     * name and the grid square as jurisdiction. Their references are kept.
     */
    public QsoRecord2 withDraft(Activation value) {
        ArrayList<QsoActivityReference> references = new ArrayList<>();
        for (ActivationReference reference : (List<ActivationReference>) value.references) {
            references.add(new QsoActivityReference(
                1,
                reference.program,
                reference.reference,
                reference.label,
                reference.gridSquare,
                reference.order
            ));
        }
        return withActivity(
            value.program,
            value.sessionId,
            references,
            theirActivityReferences
        );
    }

    /**
     * Unlike dedupeKey it includes the activator flags and leaves out the station callsign.
     */
    public String comparisonKey() {
        return callsign + "|" +
            startMillis + "|" +
            adifMode.toLogString() + "|" +
            bandOrFrequencyKey() + "|" +
            (primaryProgram == null ? "NORMAL" : primaryProgram.id) + "|" +
            activitySessionId + "|" +
            myActivityReference + "|" +
            myGridSquare + "|" +
            myPotaLocation + "|" +
            theirPotaPark + "|" +
            theirPotaLocation + "|" +
            theirSotaSummit + "|" +
            theirPotaActivator + "|" +
            theirSotaActivator;
    }

    /**
     * Example: no stored band and frequency 0 gives "" unless Band.fromFrequency maps 0 to a band.
     */
    public String adifBandName() {
        if (!adifBand.isEmpty()) {
            return adifBand;
        }
        var refBand = Band.fromFrequency(frequencyHz);
        return refBand == null ? "" : refBand.name;
    }

    /**
     * Returns the mode alone when there is no submode. A submode FT4 resolving to RadioMode.FT4
     * gives "FT4"; any other pair gives "MODE/SUBMODE".
     */
    public String adifModeName() {
        String normalizedMode = adifMode.mode;
        String normalizedSubmode = adifMode.submode;
        if (normalizedSubmode.isEmpty()) {
            return normalizedMode;
        }
        var resolved = Optional.ofNullable(
            RadioMode.resolve(adifMode.mode, normalizedSubmode)
        ).orElse(RadioMode.OTHER);
        if (resolved == RadioMode.FT4 && "FT4".equals(normalizedSubmode)) {
            return "FT4";
        }
        return normalizedMode + "/" + normalizedSubmode;
    }

    /**
     * Deterministic id built from the record's core fields, including the logged mode. Any change
     * to one of them, such as the end time or a report, gives a different id. Contact details,
     * time source and the reference lists are not part of it.
     */
    public String legacyRecordId() {
        String integritySource = stationCallsign + '\u001F' + callsign + '\u001F' +
            startMillis + '\u001F' + endMillis + '\u001F' +
            adifMode.toLogString() + '\u001F' + frequencyHz + '\u001F' +
            gridSquare + '\u001F' + myGridSquare + '\u001F' +
            rstSent + '\u001F' + rstReceived + '\u001F' +
            (primaryProgram == null ? "NORMAL" : primaryProgram.id) + '\u001F' +
            activitySessionId + '\u001F' + myActivityReference + '\u001F' +
            myPotaLocation + '\u001F' + theirPotaPark + '\u001F' +
            theirPotaLocation + '\u001F' + theirSotaSummit + '\u001F' +
            theirPotaActivator + '\u001F' + theirSotaActivator + '\u001F' +
            includePotaReferenceInComment;
        return UUID.nameUUIDFromBytes(
            ("belleto-legacy-qso-v1\u001F" + integritySource).getBytes(StandardCharsets.UTF_8)
        ).toString();
    }

    /**
     * Writes start and end both as millis and as formatted text; fromJson reads the text only when
     * the millis are missing or non-positive.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("recordId", recordId);
        object.put("callsign", callsign);
        object.put("qsoStartMillis", startMillis);
        object.put("qsoStartUtc", DateUtils.format(DateUtils.isoFormatter, startMillis));
        object.put("qsoDateUtc", DateUtils.format(DateUtils.compactDateFormatter, startMillis));
        object.put("qsoTimeUtc", DateUtils.format(DateUtils.timeFormatter, startMillis));
        object.put("qsoEndMillis", endMillis);
        object.put("contactEstablishedMillis", contactEstablishedMillis);
        // Written as a name; fromJson maps it back with CodeUtils.timeSourceFromName.
        object.put("contactTimeSource", CodeUtils.timeSourceName(timeSource));
        object.put("qsoEndUtc", DateUtils.format(DateUtils.isoFormatter, endMillis));
        object.put("qsoEndDateUtc", DateUtils.format(DateUtils.compactDateFormatter, endMillis));
        object.put("qsoEndTimeUtc", DateUtils.format(DateUtils.timeFormatter, endMillis));
        object.put("mode", mode.name());
        object.put("adifMode", adifMode.mode);
        object.put("adifSubmode", adifMode.submode);
        object.put("adifBand", adifBand);
        object.put("frequencyHz", frequencyHz);
        object.put("gridSquare", gridSquare);
        object.put("myGridSquare", myGridSquare);
        object.put("rstSent", rstSent);
        object.put("rstReceived", rstReceived);
        object.put("contactState", contactState);
        object.put("contactCounty", contactCounty);
        object.put("contactCountry", contactCountry);
        object.put("contactDxcc", contactDxcc);
        object.put("stationCallsign", stationCallsign);
        object.put("theirPotaPark", theirPotaPark);
        object.put("theirPotaActivator", theirPotaActivator);
        object.put("activityKind", activityKind.name());
        object.put("primaryProgramId", primaryProgram == null ? "" : primaryProgram.id);
        object.put("activitySessionId", activitySessionId);
        object.put("myActivityReference", myActivityReference);
        object.put("myPotaLocation", myPotaLocation);
        object.put("theirSotaSummit", theirSotaSummit);
        object.put("theirPotaLocation", theirPotaLocation);
        object.put("theirSotaActivator", theirSotaActivator);
        object.put("myActivityReferences", referencesToJson(myActivityReferences));
        object.put("theirActivityReferences", referencesToJson(theirActivityReferences));
        object.put("includePotaReferenceInComment", includePotaReferenceInComment);
        return object;
    }

    /**
     * Example: 14074000 Hz gives "14074000"; with frequency 0 and band 20M it gives "BAND:20M", so
     * the two kinds of key never collide.
     */
    public String bandOrFrequencyKey() {
        if (frequencyHz == 0L) return "BAND:" + adifBandName();
        return Long.toString(frequencyHz);
    }

    /**
     * Example: 14074000 Hz gives "14.074000"; zero or negative gives "".
     */
    public String frequencyMhz() {
        if (frequencyHz <= 0L) return "";
        return String.format(Locale.US, "%.6f", frequencyHz / 1_000_000.0d);
    }

    /** The stored band, or the one the frequency falls in; "" when neither is known. */
    public String resolvedBandName() {
        return adifBandName();
    }

    public String band() {
        return adifBandName();
    }

    public String bandLabel() {
        return adifBandName();
    }

    /**
     * Returns the mode's label, not the enum name that toJson writes.
     */
    public String mode() {
        return mode.label;
    }

    /**
     * The dedupe key; identityKey and importIdentity return the looser exchange key instead.
     */
    public String key() {
        return dedupeKey();
    }

    public String identityKey() {
        return exchangeKey();
    }

    /** The stored row's import identity, which StoredQso.fromQso writes as the exchange key. */
    public String importIdentity() {
        return exchangeKey();
    }

    public boolean hasActivity() {
        return primaryProgram != null;
    }

    public boolean hasProgram() {
        return primaryProgram != null;
    }

    /** Enough to export: a call, a start time and a concrete mode. */
    public boolean isComplete() {
        return !callsign.isEmpty() && startMillis > 0L && mode != RadioMode.OTHER;
    }

    /** Not enough to export: such records are listed apart from those still waiting to be sent. */
    public boolean isFailed() {
        return !isComplete();
    }

    public boolean isSameRecord(QsoRecord2 other) {
        return matchesRecord(other);
    }

    public boolean sameAs(QsoRecord2 other) {
        return matchesRecord(other);
    }

    /**
     * Compares dedupe keys only, so two records with different ids can still have the same
     * identity.
     */
    public boolean sameIdentity(QsoRecord2 other) {
        return other != null && dedupeKey().equals(other.dedupeKey());
    }

    /** The same contact even if logged twice: same exchange key, whatever the record ids. */
    public boolean isSameContact(QsoRecord2 other) {
        return other != null && exchangeKey().equals(other.exchangeKey());
    }

    public boolean sameContactAs(QsoRecord2 other) {
        return isSameContact(other);
    }

    public boolean isSameQsoAs(QsoRecord2 other) {
        return isSameContact(other);
    }

    /** toJson for callers that cannot handle JSONException; a failure here is a bug. */
    public JSONObject toCanonicalJson() {
        try {
            return toJson();
        } catch (JSONException e) {
            throw new IllegalStateException("QSO record could not be written as JSON", e);
        }
    }
}
