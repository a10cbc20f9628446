package unnamed;

public abstract class ChannelFlow implements WorkConstraintSource {
    public final ConstraintTracker channel;

    public ChannelFlow(ConstraintTracker channel) {
        this.channel = channel;
    }

    @Override
    public final ConstraintStream createRequest(WorkConstraints constraints) {
        // The constraints argument is unused. Each call builds a new Flow over a ScopeRunner for this
        // source.
        return new ConstraintStream(new ScopeRunner(this, null, 0), EmptyContext.instance, -2, BufferOverflow.SUSPEND);
    }

    public abstract int getCapacity();

    public abstract boolean isValid(Object obj);
}
