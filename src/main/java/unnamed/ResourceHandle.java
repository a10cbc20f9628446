/*
 * Marker type that adds no members of its own to BaseInterface.
 */
package unnamed;

public interface ResourceHandle extends BaseInterface
  {
  }
