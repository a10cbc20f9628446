/*
 * Routes one value to an ActivityBinding, with idx choosing how. Indexes 0 and 1 apply it as
 * primary or secondary text, 2 posts it as a Runnable, and any other index posts a DeferredAction3
 * that wraps the string.
 */
package unnamed;

import java.util.function.Consumer;

public final class DispatchingConsumer implements Consumer<Object>
{
    public DispatchingConsumer(
        final ActivityBinding one,
        final int idx
    ) {
        this.idx = idx;
        this.target = one;
    }

    public final int idx;
    public final ActivityBinding target;

    @Override
    public void accept(
        final Object val
    ) {
        // val must match the branch's type; a value of the wrong kind throws ClassCastException.
        switch(idx) {
            case 0: {
                target.applyPrimaryText((String) val);
                break;
            }
            case 1: {
                target.applySecondaryText((String) val);
                break;
            }
            case 2: {
                target.post((Runnable) val);
                break;
            }
            default: {
                final var value = (String) val;
                target.post(new DeferredAction3(target, value, 1));
                break;
            }
        }
    }

}
