/*
 * Abstract ContinuationDispatcher subtype that exposes a DEFAULT_FLAGS constant of zero.
 */
package unnamed;

public abstract class BaseSettings extends ContinuationDispatcher {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }
}
