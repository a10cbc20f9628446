package unnamed;

/**
 * Whether a new activation may start: the current activation it was checked against, and the
 * reason it may not (empty when it may).
 */
public final class StartCheck {
    public final Activation current;
    public final String message;
    public final boolean allowed;

    public StartCheck(Activation current, String message) {
        this(current, message, true);
    }

    private StartCheck(Activation current, String message, boolean allowed) {
        this.current = current;
        this.message = message;
        this.allowed = allowed;
    }

    public static StartCheck failed(String message) {
        return new StartCheck(null, message, false);
    }

    public boolean isAllowed() {
        return allowed;
    }
}
