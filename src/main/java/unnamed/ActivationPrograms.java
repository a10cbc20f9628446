/*
 * Builds the activation program descriptors once at class load and resolves them by program id.
 * PROGRAMS holds four descriptors in a fixed order, and the static block indexes them into BY_ID
 * before adding CANPARKS, which lives only in the map. Because isKnown scans PROGRAMS, it answers
 * false for CANPARKS, while findByKey, of, require and requireByProgram all resolve it through
 * BY_ID. findByKey and of give null for an unknown id, and require hands such an id to
 * RemoteDataLoader's error helper. supportsSpotting checks the feature set of whatever descriptor
 * findByKey returns.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the supported activation programs, keyed by program id.
 */
public abstract class ActivationPrograms {

    /**
     * CANPARKS is not in PROGRAMS, so code that iterates PROGRAMS never sees it. Its feature set
     * is empty, so supportsSpotting(ProgramId.CANPARKS) is false. Its award labels carry empty
     * strings for both reference field names.
     */
    public static final ActivityMode CANPARKS = new ActivityMode(
            ProgramId.CANPARKS,
            "CANParks", "PARK", "CQ PARK {CALL} {GRID}",
            new CommandMatcher("[A-Z]{2,3}-[0-9]{4,6}", true, null),
            new Qualifier(1, 1, new SpotClient(2)),
            new AwardLabels("CANPARKS", "", "", true),
            EnumSet.noneOf(LogFeature.class), 3, 1);

    /**
     * The list is unmodifiable, and its order is also BY_ID's insertion order. POTA is the only
     * entry with AUTOMATIC_SPOTTING; SOTA, WWFF and WWBOTA carry MANUAL_SPOTTING. WWBOTA's
     * qualifier is the only one given two SpotClient instances.
     */
    public static final List<ActivityMode> PROGRAMS = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
        new ActivityMode(ProgramId.POTA, "POTA", "POTA",
            "CQ POTA {CALL} {GRID}",
            new CommandMatcher("[A-Z]{2}-[0-9]{4,5}", true,
                new FilterPredicate(2)),
            new Qualifier(10, 2, new SpotClient(3)),
            new AwardLabels("POTA", "MY_POTA_REF", "POTA_REF", true),
            EnumSet.of(LogFeature.REFERENCE_CATALOG, LogFeature.NEARBY_SELECTION,
                LogFeature.ONLINE_VERIFICATION, LogFeature.INCOMING_SPOTS,
                LogFeature.AUTOMATIC_SPOTTING),
            Integer.MAX_VALUE, 2),
        new ActivityMode(ProgramId.SOTA, "SOTA", "SOTA",
            "CQ SOTA {CALL} {GRID}",
            new CommandMatcher("[A-Z0-9]{1,6}/[A-Z0-9]{1,6}-[0-9]{3}", false, null),
            new Qualifier(4, 1, new SpotClient(4)),
            new AwardLabels("SOTA", "MY_SOTA_REF", "SOTA_REF", false),
            EnumSet.of(LogFeature.REFERENCE_CATALOG, LogFeature.NEARBY_SELECTION,
                LogFeature.ONLINE_VERIFICATION, LogFeature.INCOMING_SPOTS,
                LogFeature.MANUAL_SPOTTING),
            1, 3),
        new ActivityMode(ProgramId.WWFF, "WWFF", "WWFF",
            "CQ WWFF {CALL} {GRID}",
            new CommandMatcher("[A-Z0-9]{1,8}FF-[0-9]{4,5}", false, null),
            new Qualifier(44, 1, new SpotClient(5)),
            new AwardLabels("WWFF", "MY_WWFF_REF", "WWFF_REF", true),
            EnumSet.of(LogFeature.REFERENCE_CATALOG, LogFeature.NEARBY_SELECTION,
                LogFeature.INCOMING_SPOTS, LogFeature.MANUAL_SPOTTING),
            1, 4),
        new ActivityMode(ProgramId.WWBOTA, "WWBOTA", "BOTA",
            "CQ BOTA {CALL} {GRID}",
            new CommandMatcher("B/[A-Z0-9]{1,6}-[0-9]{4}", true, null),
            new Qualifier(25, 1, new SpotClient(6), new SpotClient(7)),
            new AwardLabels("WWBOTA", "", "", true),
            EnumSet.of(LogFeature.REFERENCE_CATALOG, LogFeature.NEARBY_SELECTION,
                LogFeature.MANUAL_SPOTTING),
            5, 5)
    )));

    /**
     * BY_ID is filled once in the static block below and wrapped unmodifiable, so iteration yields
     * the PROGRAMS order followed by CANPARKS.
     */
    public static final Map<ProgramId, ActivityMode> BY_ID;

    static {
        Map<ProgramId, ActivityMode> byId = new LinkedHashMap<>();
        for (ActivityMode program : PROGRAMS) {
            // put returns the entry it replaced, so a non-null result means two descriptors share
            // an id. By then the later descriptor has already overwritten the earlier one. After
            // the helper call the loop breaks, so descriptors after the duplicate are not indexed.
            if (byId.put(program.programId, program) != null) {
                SpotClient.raiseStateWithValue(program.programId,
                        "Duplicate activation program ID: ");
                break;
            }
        }
        // CANPARKS goes in after the duplicate check, so it would silently replace a PROGRAMS
        // entry with the same id.
        byId.put(CANPARKS.programId, CANPARKS);
        BY_ID = Collections.unmodifiableMap(byId);
    }

    public static boolean isKnown(ProgramId programId) {
        if (programId == null) {
            return false;
        }
        // This is a linear scan of the four PROGRAMS entries, not a BY_ID lookup.
        for (ActivityMode le : PROGRAMS) {
            if (le.programId.equals(programId)) { return true; }
        }
        return false;
    }

    public static ActivityMode findByKey(ProgramId id) {
        if (id == null) { return null; }
        return BY_ID.get(id);
    }

    public static ActivityMode require(ProgramId id) {
        ActivityMode program = findByKey(id);
        if (program != null) { return program; }
        RemoteDataLoader.throwIllegalArgumentWithMessage(id,
                "Unknown activation program: ");
        // This is reached only if the error helper returns normally, in which case the caller gets
        // null.
        return null;
    }

    /**
     * Same result as findByKey, including null for a null or unknown id.
     */
    public static ActivityMode of(ProgramId id) {
        return findByKey(id);
    }

    /**
     * Same result as require.
     */
    public static ActivityMode requireByProgram(ProgramId id) {
        return require(id);
    }

    /** A known program whose activators can be spotted, by hand or automatically. */
    public static boolean supportsSpotting(ProgramId id) {
        // A null or unknown id gives null here, so the method returns false.
        ActivityMode program = findByKey(id);
        return program != null
                && (program.has(LogFeature.MANUAL_SPOTTING) || program.has(LogFeature.AUTOMATIC_SPOTTING));
    }
}
