package unnamed;

/** Runnable action that can throw checked or unchecked operational failures. */
public interface ThrowingRunnable {
    /**
     * Unlike Runnable.run, checked exceptions propagate to the caller.
     */
    void run() throws Exception;
}
