package unnamed;

/**
 * A settings edit that did not take effect: the edit itself threw, or its write did not reach
 * storage.
 */
public final class SettingsFailure {
    public final Throwable error;

    public SettingsFailure(Throwable error) {
        this.error = error;
    }

    public String message() {
        String message = error == null ? null : error.getMessage();
        return message == null || message.isEmpty()
                ? (error == null ? "Settings write failed" : error.getClass().getSimpleName())
                : message;
    }
}
