package unnamed;

/**
 * The factories of ValueHolder3: a successful value, or the closed state with its cause.
 */
public final class ValueHolderCompanion {
    public ValueHolder3 success(Object value) {
        return new ValueHolder3(value);
    }

    public ValueHolder3 closed(Throwable cause) {
        return new ValueHolder3(new ClosedState(cause));
    }
}
