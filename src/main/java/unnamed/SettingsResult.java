package unnamed;

/**
 * Result of a settings task: its value, or the error that stopped it.
 */
public final class SettingsResult {
    public final Object value;
    public final Throwable error;

    public SettingsResult(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public boolean isOk() {
        return error == null;
    }
}
