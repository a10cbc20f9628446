package unnamed;

import java.util.function.Predicate;

/**
 * Tests used on the receive path. Kind 3 lets an RX decision timing report through only while the
 * receive host's activity is still there (a report for a gone activity is counted as rejected);
 * kind 4 matches a decode of an AP window against the candidate, by its message text; kind 6 matches
 * a recent transmit record that repeats the target record.
 */
public final class MatchFunction implements Predicate {
    public final int kind;
    public final Object target;

    public MatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean test(Object value) {
        switch (kind) {
            case 3:
                return value != null && !((ReceiveHostAdapter) target).isActivityGone();
            case 4: {
                Candidate candidate = (Candidate) target;
                Candidate decode = (Candidate) value;
                return decode.qso == candidate.qso && TxCoordinator.sameMessage(decode.text, candidate.text);
            }
            case 6:
                // A recent transmit that repeats the target message (time aside).
                return ((TransmitRecord) target).matches((TransmitRecord) value);
            default:
                throw new IllegalStateException("No match of kind " + kind);
        }
    }
}
