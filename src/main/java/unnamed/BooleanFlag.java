package unnamed;

/**
 * The state of a job that is not yet complete and has no completion handlers: active, or new
 * (not started yet).
 */
public final class BooleanFlag implements Completion {
    public static final BooleanFlag ACTIVE = new BooleanFlag(true);
    public static final BooleanFlag NEW = new BooleanFlag(false);

    public final boolean active;

    private BooleanFlag(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final boolean isCancellable() {
        return active;
    }

    // No handler list hangs off an empty state.
    @Override
    public final SentinelValue getHandle() {
        return null;
    }

    @Override
    public final String toString() {
        return "Empty{" + (active ? "Active" : "New") + '}';
    }
}
