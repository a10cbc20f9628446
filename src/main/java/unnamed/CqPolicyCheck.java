package unnamed;

import app.belleto.app.DirectedCqEligibility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The reply policy's check of a queued station's last CQ (DecodeClassifier's view, cached by CQ
 * text and CQ grid): a CQ directed at another continent than ours ("CQ EU ...", or "CQ DX ..."
 * from our own continent) is refused, code 3 with its reason; every other row, and no row, passes
 * with code 0. Only what our call and grid tell is judged: with our grid unknown, or a CQ whose
 * target is no continent, the station passes.
 */
public final class CqPolicyCheck {
    public static final Set<String> CONTINENTS =
            new HashSet<>(Arrays.asList("NA", "SA", "EU", "AF", "AS", "OC", "AN"));

    public final String operatorCall;
    public final String continent;
    /** Handed over with the station settings; the directed-CQ check reads neither of these. */
    public final String timeZoneId;
    public final MeasurementSystem units;

    public CqPolicyCheck(String operatorCall, String homeGrid, String defaultTzId, MeasurementSystem unitSystem) {
        this.operatorCall = clean(operatorCall);
        this.continent = DirectedCqEligibility.continentOfGrid(clean(homeGrid));
        this.timeZoneId = defaultTzId;
        this.units = unitSystem;
    }

    public Outcome evaluate(RadioQso entry) {
        if (entry == null) {
            return new Outcome(0, "", (short) 0);
        }
        String[] words = clean(entry.cqText).split("\\s+");
        if (words.length < 3 || !"CQ".equals(words[0])) {
            return new Outcome(0, "", (short) 0);
        }
        String target = words[1];
        // "CQ <call> <grid>" has the caller in the second place: nothing is directed.
        if (target.equals(clean(entry.callsign)) || target.equals(operatorCall)) {
            return new Outcome(0, "", (short) 0);
        }
        if ("DX".equals(target)) {
            // cqCallsign holds the grid of the station's CQ (QsoSession3 reads it so).
            String callerContinent = DirectedCqEligibility.continentOfGrid(clean(entry.cqCallsign));
            if (!continent.isEmpty() && continent.equals(callerContinent)) {
                return new Outcome(PolicyDecision.REFUSED,
                        "CQ DX from our own continent (" + callerContinent + ")", (short) 0);
            }
            return new Outcome(0, "", (short) 0);
        }
        if (CONTINENTS.contains(target) && !continent.isEmpty() && !continent.equals(target)) {
            return new Outcome(PolicyDecision.REFUSED, "Directed CQ for " + target, (short) 0);
        }
        return new Outcome(0, "", (short) 0);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
