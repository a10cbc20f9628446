package unnamed;

/** State checks that fail with IllegalStateException and the given message. */
public final class StateChecks {
    private StateChecks() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void raiseStateMessage(String message) {
        throw new IllegalStateException(message);
    }
}
