package unnamed;

/**
 * Functional interface with one method returning a String, so it can be a lambda.
 */
public interface StringTask {
    String run();

    // The label names the run for the caller's logs and failure counters; the work itself is run().
    default String process(String label) {
        return run();
    }
}
