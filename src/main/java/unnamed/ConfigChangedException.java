package unnamed;

/** The configuration changed while a step that depends on it was running; the step is undone. */
public final class ConfigChangedException extends IllegalStateException {
    public ConfigChangedException(String message) {
        super(message);
    }
}
