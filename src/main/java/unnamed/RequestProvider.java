package unnamed;

/**
 * Single-method source of an rj, usable as a lambda.
 */
public interface RequestProvider { rj getRequest(); }
