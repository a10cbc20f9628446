package unnamed;

/**
 * A function of one argument; what the argument and the result are is up to each
 * implementation (a Database for the work queries, a Throwable for failure handlers).
 */
public interface Invokable {
    Object invoke(Object p1);
}
