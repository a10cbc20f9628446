package unnamed;

/**
 * The boxed outcome of a catching receive: the received element, or a ChannelState when the
 * receive failed (a ClosedState when the channel was closed, with its cause).
 */
public final class ResultBox {
    public final Object holder;

    public ResultBox(Object holder) {
        this.holder = holder;
    }

    public boolean isSuccess() {
        return !(holder instanceof ChannelState);
    }

    public boolean isClosed() {
        return holder instanceof ClosedState;
    }

    /** The element, or null when the receive failed. */
    public Object getOrNull() {
        return isSuccess() ? holder : null;
    }
}
