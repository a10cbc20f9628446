package unnamed;

import java.util.Map;

/**
 * What the auto-reply logic decided for the current queue: its state, the callsign it chose to
 * answer (empty when none), and per callsign why a candidate was passed over.
 */
public final class AutoReplyDecision {
    public final AutoReplyState state;
    public final String text;
    public final Map<String, CandidateReason> reasons;

    public AutoReplyDecision(AutoReplyState state, String text, Map reasons) {
        this.state = state;
        this.text = text == null ? "" : text;
        this.reasons = reasons;
    }
}
