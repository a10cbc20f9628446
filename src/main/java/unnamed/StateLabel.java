package unnamed;

/**
 * Marks the states of a cancellable continuation that are not yet complete: the plain active
 * state and an installed cancel handler. A state without this mark is a final result.
 */
public interface StateLabel {
}
