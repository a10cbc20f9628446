package unnamed;

/**
 * Where one message of the QSO sequence stands: sent (or confirmed by the partner, which counts as
 * sent), confirmed, whether it is the one to send next, and the time of the next transmission, or
 * -1 while the session is idle or paused.
 */
public final class MessageStatus {
    public final QsoMessage message;
    public final boolean done;
    public final boolean confirmed;
    public final boolean current;
    public final long nextTxMs;

    public MessageStatus(QsoMessage message, boolean done, boolean confirmed, boolean current, long nextTxMs) {
        this.message = message;
        this.done = done;
        this.confirmed = confirmed;
        this.current = current;
        this.nextTxMs = nextTxMs;
    }
}
