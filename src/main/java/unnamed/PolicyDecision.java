package unnamed;

/**
 * The reply policy's verdict on one queued station: a code, and the reason text that goes with
 * it. Code 3 is a refusal, the only verdict whose reason is shown beside the caller.
 */
public final class PolicyDecision {
    public static final int REFUSED = 3;

    public final int code;
    public final String reason;

    public PolicyDecision(int code, String reason) {
        this.code = code;
        this.reason = reason == null ? "" : reason;
    }
}
