package unnamed;

/**
 * Switches shared by the future classes. DEBUG asks for cancellation causes with a stack trace;
 * it is read once from a system property, so it stays off unless a run turns it on.
 */
public final class FutureSupport {
    public static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("future.debug", "false"));

    private FutureSupport() {
    }
}
