/*
 * A function of two untyped arguments that returns an untyped result.
 */
package unnamed;

public interface BinaryFunction extends BaseInterface {
    Object apply(Object first, Object second);
}
