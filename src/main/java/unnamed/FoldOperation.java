package unnamed;

/**
 * The step of a context fold: takes the value accumulated so far and one element, and returns the
 * new accumulated value.
 */
public interface FoldOperation extends BinaryFunction {
}
