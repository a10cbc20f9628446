/*
 * Suspension state for DatabaseExecutor.continueLoop. It holds the loop's cursor, receiver,
 * sender, start flag and resumed input, and re-enters that method with itself when resumed.
 */
package unnamed;

public final class ChannelLoopState extends BaseContinuation {
    public Object input;
    public int labelBits;
    public LoopCursor iterator;
    public ChannelReceiver receiver;
    public ChannelSender sender;
    public boolean started;

    @Override
    public final Object invokeSuspend(Object input) {
        this.input = input;
        this.labelBits |= Integer.MIN_VALUE;
        return DatabaseExecutor.continueLoop(null, null, false, this);
    }

    public ChannelLoopState(Dispatcher continuation) {
        super(continuation);
    }

}
