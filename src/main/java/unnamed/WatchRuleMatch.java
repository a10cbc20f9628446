package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One decode that a watch rule matched: who sent it, its text, and the names of the rules it
 * matched. The watch alert banner shows one of these per line.
 */
public final class WatchRuleMatch {
    public final String callsign;
    public final String message;
    public final List<String> rules;

    public WatchRuleMatch(String callsign, String message, List<String> rules) {
        this.callsign = callsign;
        this.message = message;
        // A copy, so the banner shows the rules as they were when the alert was built.
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
    }

    @Override
    public String toString() {
        return callsign + ": " + message + " " + rules;
    }
}
