/*
 * Function contract taking three untyped arguments and returning an untyped result.
 */
package unnamed;

public interface TriFunction extends BaseInterface {
    Object apply(Object obj, Object obj2, Object obj3);
}
