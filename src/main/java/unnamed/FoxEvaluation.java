package unnamed;

/**
 * The fox verdict for one caller: the callsign it was judged under, the verdict, and the waiting
 * caller it concerns (null when there is none).
 */
public final class FoxEvaluation {
    public final String callsign;
    public final FoxVerdict verdict;
    public final StationEntry caller;

    public FoxEvaluation(String callsign, FoxVerdict verdict, StationEntry caller) {
        this.callsign = callsign;
        this.verdict = verdict;
        this.caller = caller;
    }

    @Override
    public String toString() {
        return "FoxEvaluation(callsign=" + callsign + ", verdict=" + verdict + ", caller="
                + (caller == null ? null : caller.callsign) + ")";
    }
}
