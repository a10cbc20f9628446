package unnamed;

/**
 * Functional interface with one method returning a String, so it can be a lambda.
 */
public interface StringTask {
    String run();
}
