package unnamed;

/**
 * Single-entry context element identified by its key. Lookup, filtering and merging are delegated
 * to RuntimeHelpers.
 */
public abstract class AbstractContextElement implements ContextEntry {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public ContextChain filterByKey(ContextKey key) {
        return RuntimeHelpers.filterOrEmpty(this, key);
    }

    @Override
    public final ContextKey getKey() {
        return this.key;
    }

    @Override
    public final Object execute(Object element, BinaryFunction job) {
        // Applies job to the accumulated value and this element.
        return job.apply(element, this);
    }

    @Override
    public final ContextChain merge(ContextChain context) {
        return RuntimeHelpers.filterOrSelf(this, context);
    }

    @Override
    public ContextEntry getByKey(ContextKey key) {
        return RuntimeHelpers.findByKey(this, key);
    }
}
