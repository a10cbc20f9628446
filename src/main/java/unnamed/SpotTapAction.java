package unnamed;

/**
 * Logs why a tapped CQ response did not start at once (QsoActionPanel.handleSpotTap), in the
 * voice of the "CQ response auto-start executing" line: kind 11 a wait while the transmitter is
 * busy (subject is the tap's source text), kind 12 a rejected tap (subject is the decision).
 */
public final class SpotTapAction implements Runnable {
    public final QsoActionPanel owner;
    public final Object subject;
    public final int attempt;
    public final int kind;

    public SpotTapAction(QsoActionPanel owner, String text, int attempt, int kind) {
        this.owner = owner;
        this.subject = text;
        this.attempt = attempt;
        this.kind = kind;
    }

    public SpotTapAction(QsoActionPanel owner, BoundedQueue decision, int attempt, int kind) {
        this.owner = owner;
        this.subject = decision;
        this.attempt = attempt;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivityBridge bridge = (MainActivityBridge) owner.host;
        switch (kind) {
            case 11:
                bridge.logByKind("CQ response auto-start waiting: source=" + (String) subject
                        + " attempts=" + attempt + " reason=transmitter busy");
                return;
            default:
                BoundedQueue decision = (BoundedQueue) subject;
                bridge.logByKind("CQ response auto-start skipped: attempts=" + attempt
                        + " reason=" + reasonFor(decision.kind));
        }
    }

    /** The decision kinds of handleSpotTap that reject a tap. */
    public static String reasonFor(int decisionKind) {
        switch (decisionKind) {
            case 4: return "TX lock held";
            case 5: return "gate closed";
            case 6: return "session locked";
            case 8: return "no suggestion";
            case 9: return "frame kind blocked";
            default: return "kind " + decisionKind;
        }
    }
}
