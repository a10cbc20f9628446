/*
 * Sub-interface of BaseMarker that declares no members of its own.
 */
package unnamed;

public interface ScopedMarker extends BaseMarker {
}
