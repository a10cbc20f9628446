/*
 * Carries one Result as a kind of AbstractStateHolder.
 */
package unnamed;

public final class DelegateHolder extends AbstractStateHolder {
    public final Result result;

    public DelegateHolder(Result result) {
        this.result = result;
    }
}
