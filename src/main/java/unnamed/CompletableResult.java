/*
 * Completes a Describable at most once, using a compare-and-set from null so only the first value
 * wins.
 */
package unnamed;

public final class CompletableResult extends Describable {
    public final boolean complete(final Object o) {
        Object value;
        // A null value is swapped for NULL_VALUE so that a null result stays distinct from the
        // unset state the compare-and-set tests for.
        if (o == null) {
            value = Describable.NULL_VALUE;
        }
        else {
            value = o;
        }
        if (Describable.ATOMIC_HELPER.casValue(this, null, value)) {
            Describable.notifyCompletion(this);
            return true;
        }
        return false;
    }

    @Override
    public final boolean fail(final Throwable t) {
        throw null;
    }
}
