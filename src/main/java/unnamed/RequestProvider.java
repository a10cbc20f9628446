package unnamed;

/**
 * A scope that coroutines are launched in: it supplies the context they run with. Single-method,
 * usable as a lambda.
 */
public interface RequestProvider { Composable getRequest(); }
