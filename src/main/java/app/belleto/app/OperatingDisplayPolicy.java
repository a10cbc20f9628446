/*
 * Stateless display rules for the operating screen: the highlight a decode gets, whether a decode
 * filter shows it, the group and hunter priority it sorts into, its location text, and the short
 * reason shown for a station. Callsigns are compared after DecodeVisibility.normalize, and an
 * empty own or target callsign never counts as a match. The priority constants double as group
 * numbers for decodeGroupLabel.
 */
package app.belleto.app;

import java.util.Set;

final class OperatingDisplayPolicy {
    /**
     * decodeGroupLabel reuses these values as group numbers, so 1 is labelled "REPLIES TO ME" and
     * 0 "CURRENT QSO".
     */
    private static final int HUNTER_PRIORITY_DIRECTED_TO_ME = 0;
    private static final int HUNTER_PRIORITY_UNWORKED_ACTIVITY_CQ = 1;
    private static final int HUNTER_PRIORITY_UNWORKED_CQ = 2;
    private static final int HUNTER_PRIORITY_OTHER = 3;
    /**
     * Only hunterDecodePriority returns 100 and 101, and decodeGroupLabel maps both to the default
     * "RELEVANT TRAFFIC".
     */
    private static final int HUNTER_PRIORITY_WORKED_TODAY_CQ = 100;
    private static final int HUNTER_PRIORITY_OUT_OF_AREA_CQ = 101;

    enum DecodeFilter {
        ALL("All"), CQS("CQs"), CURRENT_QSO("Current QSO"),
        REPLIES_TO_ME("Replies to Me"), RELEVANT_TRAFFIC("Relevant Traffic");

        final String label;

        DecodeFilter(String label) {
            this.label = label;
        }
    }

    enum DecodeHighlight {
        CQ, TRANSMITTED, REVIEW, DIRECTED_TO_ME, WORKED, NONE
    }

    private OperatingDisplayPolicy() {
    }

    static String fullDecodeMessage(DecodedSpot spot) {
        return spot == null || spot.message == null ? "" : spot.message.trim();
    }

    static DecodeHighlight decodeHighlight(DecodedSpot spot, String myCallsign, boolean workedToday) {
        if (spot == null) return DecodeHighlight.NONE;
        // Checked first, so a suspect decode shows REVIEW even when it is addressed to me or was
        // transmitted here.
        if (spot.isSuspect()) return DecodeHighlight.REVIEW;
        String me = DecodeVisibility.normalize(myCallsign);
        // The non-empty check stops an unset own callsign from matching a decode with no addressed
        // callsign.
        if (spot.kind == SpotKind.DIRECTED && !me.isEmpty()
                && me.equals(DecodeVisibility.normalize(spot.addressedCallsign))) {
            return DecodeHighlight.DIRECTED_TO_ME;
        }
        // Precedence after REVIEW is directed-to-me, then transmitted, then worked today, then CQ.
        if (spot.locallyTransmitted) return DecodeHighlight.TRANSMITTED;
        if (workedToday) return DecodeHighlight.WORKED;
        return spot.kind == SpotKind.CQ ? DecodeHighlight.CQ : DecodeHighlight.NONE;
    }

    static String decodeLocation(String gridSquare, StationGeography.Result geography) {
        // Grids shorter than four characters after trimming give "-" without consulting geography;
        // a null geography is treated as UNKNOWN.
        if (gridSquare == null || gridSquare.trim().length() < 4) return "-";
        StationGeography.Result resolved = geography == null ? StationGeography.Result.UNKNOWN : geography;
        String jurisdiction = resolved.jurisdictionText();
        return jurisdiction.isEmpty() ? "-" : jurisdiction;
    }

    static String activatorDisplayTarget(String activeQsoCallsign, String currentCallerCallsign) {
        String active = DecodeVisibility.normalize(activeQsoCallsign);
        // An active QSO callsign wins; the current caller is used only when it is empty.
        return active.isEmpty() ? DecodeVisibility.normalize(currentCallerCallsign) : active;
    }

    static boolean includesDecode(DecodedSpot spot, DecodeFilter filter, OperatingMode operatingMode,
                                  String targetCallsign, String myCallsign,
                                  Set<String> engagedCallsigns) {
        if (spot == null) return false;
        // Own transmissions pass every filter, before the filter is even looked at; a null filter
        // then counts as ALL.
        if (spot.locallyTransmitted) return true;
        DecodeFilter safeFilter = filter == null ? DecodeFilter.ALL : filter;
        if (safeFilter == DecodeFilter.ALL) return true;
        String spotCall = DecodeVisibility.normalize(spot.callsign);
        String target = DecodeVisibility.normalize(targetCallsign);
        String me = DecodeVisibility.normalize(myCallsign);
        String addressed = DecodeVisibility.normalize(spot.addressedCallsign);
        switch (safeFilter) {
            case CQS:
                return spot.kind == SpotKind.CQ;
            case CURRENT_QSO:
                // Matches decodes sent by the target or addressed to it; with no target nothing
                // passes.
                return !target.isEmpty() && (target.equals(spotCall) || target.equals(addressed));
            case REPLIES_TO_ME:
                return !me.isEmpty() && me.equals(addressed);
            case RELEVANT_TRAFFIC:
                // The union of hunter and activator visibility, so this choice does not depend on
                // the operating mode.
                return DecodeVisibility.visibleInHunter(spot, targetCallsign, myCallsign)
                        || DecodeVisibility.visibleInActivator(spot, myCallsign, engagedCallsigns);
            default:
                return true;
        }
    }

    /**
     * Groups a decode: an own transmission addressed to the target, or a decode from the target,
     * gives 0; one addressed to me gives 1; a CQ gives 2; else 3, and null gives 4. With target
     * K1ABC, a decode from K1ABC gives 0 whether or not it is a CQ.
     */
    static int decodeGroup(DecodedSpot spot, String targetCallsign, String myCallsign) {
        if (spot == null) return 4;
        String target = DecodeVisibility.normalize(targetCallsign);
        if (spot.locallyTransmitted && !target.isEmpty()
                && DecodeVisibility.normalize(spot.addressedCallsign).equals(target)) {
            return HUNTER_PRIORITY_DIRECTED_TO_ME;
        }
        String spotCall = DecodeVisibility.normalize(spot.callsign);
        if (!spotCall.isEmpty() && spotCall.equals(target)) return HUNTER_PRIORITY_DIRECTED_TO_ME;
        String me = DecodeVisibility.normalize(myCallsign);
        if (!me.isEmpty() && me.equals(DecodeVisibility.normalize(spot.addressedCallsign))) {
            return HUNTER_PRIORITY_UNWORKED_ACTIVITY_CQ;
        }
        if (spot.kind == SpotKind.CQ) return HUNTER_PRIORITY_UNWORKED_CQ;
        return HUNTER_PRIORITY_OTHER;
    }

    static int decodeGroup(DecodedSpot spot, String targetCallsign, String myCallsign, boolean hunterMode) {
        return decodeGroup(spot, targetCallsign, myCallsign);
    }

    static int hunterDecodePriority(DecodedSpot spot, StationRecord record, String myCallsign,
                                    long nowMillis) {
        // The duplicate flag comes from record.workedToday, or false when the record is null.
        return hunterDecodePriority(spot, record, myCallsign, nowMillis,
                record != null && record.workedToday, false);
    }

    static int hunterDecodePriority(DecodedSpot spot, StationRecord record, String myCallsign,
                                    long nowMillis, boolean duplicateForHunter) {
        return hunterDecodePriority(spot, record, myCallsign, nowMillis, duplicateForHunter, false);
    }

    /**
     * Addressed to me wins at 0 even for a CQ; for CQs, out of area (101) beats worked today
     * (100), then an activity candidate gives 1 and any other CQ 2; non-CQ decodes give 3. A CQ
     * flagged both out of area and duplicate gives 101.
     */
    static int hunterDecodePriority(DecodedSpot spot, StationRecord record, String myCallsign,
                                    long nowMillis, boolean duplicateForHunter,
                                    boolean deprioritizedForHunter) {
        if (spot == null) return HUNTER_PRIORITY_OTHER;
        String me = DecodeVisibility.normalize(myCallsign);
        if (!me.isEmpty() && me.equals(DecodeVisibility.normalize(spot.addressedCallsign))) {
            return HUNTER_PRIORITY_DIRECTED_TO_ME;
        }
        if (spot.kind == SpotKind.CQ && deprioritizedForHunter) return HUNTER_PRIORITY_OUT_OF_AREA_CQ;
        if (spot.kind == SpotKind.CQ && duplicateForHunter) return HUNTER_PRIORITY_WORKED_TODAY_CQ;
        if (spot.kind == SpotKind.CQ && record != null
                && record.isActivityCandidate(nowMillis)) {
            return HUNTER_PRIORITY_UNWORKED_ACTIVITY_CQ;
        }
        if (spot.kind == SpotKind.CQ) return HUNTER_PRIORITY_UNWORKED_CQ;
        return HUNTER_PRIORITY_OTHER;
    }

    /**
     * Newest timestamp first; nulls sort after all spots, and the same reference compares equal.
     */
    static int compareDecodeOrder(DecodedSpot left, DecodedSpot right) {
        if (left == right) return 0;
        if (left == null) return 1;
        if (right == null) return -1;
        return Long.compare(right.timestampMillis, left.timestampMillis);
    }

    /**
     * The default covers 3, the 4 used for null spots, and the 100 and 101 priorities.
     */
    static String decodeGroupLabel(int group) {
        switch (group) {
            case HUNTER_PRIORITY_DIRECTED_TO_ME: return "CURRENT QSO";
            case HUNTER_PRIORITY_UNWORKED_ACTIVITY_CQ: return "REPLIES TO ME";
            case HUNTER_PRIORITY_UNWORKED_CQ: return "NEW CQS";
            default: return "RELEVANT TRAFFIC";
        }
    }

    static String decodeGroupLabel(int group, boolean hunterMode) {
        return decodeGroupLabel(group);
    }

    /**
     * The first matching check wins: a suspect last decode overrides everything, worked today
     * comes before a waiting reply, and a station with no other flag is a "New CQ". A null record
     * gives an empty string.
     */
    static String stationReason(StationRecord record, boolean recommended, long nowMillis) {
        if (record == null) return "";
        if (record.lastDecodeMethod.suspect) return "Review decode";
        if (record.workedToday) return "Worked today";
        if (record.isDirectedToMe()) return "Reply waiting";
        if (recommended) return "Recommended";
        if (record.isSotaCandidate(nowMillis)) return "SOTA station";
        if (record.isPotaCandidate(nowMillis)) return "POTA station";
        if (record.workedBefore) return "Worked before";
        return "New CQ";
    }
}
