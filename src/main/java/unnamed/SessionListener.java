/*
 * Subtype of BaseInterface that adds no methods of its own.
 */
package unnamed;

public interface SessionListener extends BaseInterface {
}
