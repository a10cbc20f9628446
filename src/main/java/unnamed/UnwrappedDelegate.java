/*
 * Pairs an Executable with a ContextKey and unwraps nested UnwrappedDelegate wrappers, so inner is
 * never itself an UnwrappedDelegate. A null wrapper throws at getClass.
 */
package unnamed;

public final class UnwrappedDelegate implements ContextKey {
    public final ContextKey inner;
    public final Executable delegate;

    public UnwrappedDelegate(ContextKey wrapper, Executable http) {
        wrapper.getClass();
        this.delegate = http;
        ContextKey innerWrapper = wrapper;
        while (innerWrapper instanceof UnwrappedDelegate) {
            innerWrapper = ((UnwrappedDelegate) innerWrapper).inner;
        }
        this.inner = innerWrapper;
    }
}
