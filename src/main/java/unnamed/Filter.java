package unnamed;

/**
 * Predicate over TaskDispatcher2 values; matches returns true when the task passes.
 */
public interface Filter {
   boolean matches(TaskDispatcher2 task);
}
