/*
 * Declares one operation that maps an arbitrary input object to a result.
 */
package unnamed;

public interface Executable extends BaseInterface {
    Object execute(Object input);
}
