package unnamed;

/**
 * Whether a requested start went ahead, and the message shown when it did not.
 */
public final class StartResult {
    public final String message;
    public final boolean ok;

    public StartResult(String message, boolean ok) {
        this.message = message;
        this.ok = ok;
    }
}
