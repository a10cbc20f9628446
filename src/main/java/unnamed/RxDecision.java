package unnamed;

/**
 * The decision taken for one receive window: the worked station that repeated its report (empty
 * when none) and the decision window it was taken in.
 */
public final class RxDecision {
    public final String repeatCall;
    public final DecisionWindow window;

    public RxDecision(String repeatCall, DecisionWindow window) {
        this.repeatCall = repeatCall == null ? "" : repeatCall;
        this.window = window;
    }
}
