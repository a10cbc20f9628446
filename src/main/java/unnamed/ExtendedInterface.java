/*
 * Marker interface that extends BaseInterface and declares no members of its own.
 */
package unnamed;

public interface ExtendedInterface extends BaseInterface {

}
