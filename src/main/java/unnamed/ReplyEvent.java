package unnamed;

/**
 * A reply decoded for the QSO being handed off: the parsed message (to, from, report), the mode
 * and slot parity it was heard in, and when it was received. MainActivityBridge.handleQsoHandoff
 * matches it against the previous decode before accepting the report.
 */
public final class ReplyEvent {
    public final Object message;
    public final Object mode;
    public final Object parity;
    public final long receivedAt;

    public ReplyEvent(ParsedMessage message, FtMode mode, OperatorId parity, long receivedAt) {
        this.message = message;
        this.mode = mode;
        this.parity = parity;
        this.receivedAt = receivedAt;
    }
}
