package unnamed;

/**
 * The transmit action the app expects next in a mode: what kind, for which operator, started when,
 * with which message, how far it has got, and the stamp of the state it was derived from (0 when
 * it was not derived from a stamped state).
 */
public final class ActionPlan {
    public final FtMode mode;
    public final Owner2 type;
    public final OperatorId operator;
    public final long startedAt;
    public final String message;
    public final TxOutcome result;
    public final long stamp;

    public ActionPlan(FtMode mode, Owner2 type, OperatorId operator, long startedAt, String message,
            TxOutcome result) {
        this(mode, type, operator, startedAt, message, result, 0L);
    }

    public ActionPlan(FtMode mode, Owner2 type, OperatorId operator, long startedAt, String message,
            TxOutcome result, long stamp) {
        this.mode = mode;
        this.type = type;
        this.operator = operator;
        this.startedAt = startedAt;
        this.message = message == null ? "" : message;
        this.result = result;
        this.stamp = stamp;
    }
}
