package unnamed;

/**
 * Single-entry context element identified by its key. Lookup, filtering and merging are delegated
 * to the shared context helpers in BelletoUtils; subclasses with a polymorphic key override them.
 */
public abstract class AbstractContextElement implements Element {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public Composable then(ContextKey key) {
        return BelletoUtils.filterOrEmpty(this, key);
    }

    @Override
    public final ContextKey getKey() {
        return this.key;
    }

    @Override
    public Object apply(Object element, BinaryFunction job) {
        // Applies job to the accumulated value and this element.
        return job.apply(element, this);
    }

    @Override
    public Composable merge(Composable context) {
        return BelletoUtils.filterOrSelf(this, context);
    }

    @Override
    public Element observe(ContextKey key) {
        return BelletoUtils.filterIfKeyMatches(this, key);
    }
}
