package unnamed;

/**
 * A variable that a lambda or continuation can change for its enclosing code, as Kotlin's
 * Ref.ObjectRef does.
 */
public final class MutableRef {
    public Object value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
