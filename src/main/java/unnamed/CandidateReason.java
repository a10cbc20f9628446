package unnamed;

/** Why a reply to a decoded message could or could not be built; COMPOUND means it was. */
public enum CandidateReason {
    COMPOUND,
    UNSUPPORTED_OWN_CALL,
    REPORT_UNAVAILABLE,
    NEXT_NOT_DIRECTED_GRID,
    SAME_STATION,
    UNSUPPORTED_CALLSIGN,
    CLOSEOUT_NOT_RR73
}
