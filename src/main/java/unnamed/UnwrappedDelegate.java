package unnamed;

public final class UnwrappedDelegate implements Wrapper {
    public final Wrapper inner;
    public final Query delegate;

    public UnwrappedDelegate(Wrapper wrapper, Query http) {
        // Fails at once on a null wrapper.
        wrapper.getClass();
        this.delegate = http;
        Wrapper innerWrapper = wrapper;
        // Nesting is flattened so inner is never an UnwrappedDelegate. The nested delegates'
        // queries are not kept.
        while (innerWrapper instanceof UnwrappedDelegate) {
            innerWrapper = ((UnwrappedDelegate) innerWrapper).inner;
        }
        this.inner = innerWrapper;
    }
}
