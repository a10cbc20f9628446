/*
 * Carries the suspended state of DataLoader.load. On resume it keeps the delivered value, sets the
 * sign bit of state and calls load again with itself.
 */
package unnamed;

public final class LoaderContinuation
extends BaseContinuation {
    public Object result;
    public final DataLoader owner;
    public int state;
    public ResultHolder cachedHolder;
    public Accessor cachedValue;
    public long lastMillis;

    public LoaderContinuation(DataLoader owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        this.state |= Integer.MIN_VALUE;
        return this.owner.load(0L, null, this);
    }
}
