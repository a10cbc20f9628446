package unnamed;

/**
 * One background lookup of an activation dialog, run on the activity's scoped tasks. It works only
 * while its generation is still the owner's latest, and hands the result (or the failure, as a
 * result) back through the owner, which re-checks the generation on the UI thread. Kind 0, the
 * nearby-locations search, is the only kind callers build.
 */
public final class LeasedTask implements Runnable {
    public final TaskOwner owner;
    public final long generation;
    public final NearbyLocationsSupplier supplier;
    public final DispatchingConsumer2 consumer;
    public final int kind;

    public LeasedTask(TaskOwner owner, long generation, NearbyLocationsSupplier supplier,
            DispatchingConsumer2 consumer, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.supplier = supplier;
        this.consumer = consumer;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A newer lookup or a closed dialog makes this one stale before any work is done.
        if (!owner.isCurrent(generation)) {
            return;
        }
        Object result;
        try {
            result = supplier.get();
        } catch (RuntimeException | LinkageError e) {
            result = LocationSearchResult.fromError(e);
        }
        owner.deliver(generation, consumer, result);
    }
}
