package unnamed;

public abstract class ChannelFlow implements WorkConstraintSource {
    public final ConstraintTracker channel;

    public ChannelFlow(ConstraintTracker channel) {
        this.channel = channel;
    }

    @Override
    public final Flow createRequest(CoroutineScope scope) {
        // The scope argument is unused. Each call builds a new Flow over a ScopeRunner for this
        // source.
        return new Flow(new ScopeRunner(this, null, 0), Dispatchers.EMPTY, -2, BufferOverflow.SUSPEND);
    }

    public abstract int getCapacity();

    public abstract boolean isValid(Object obj);
}
