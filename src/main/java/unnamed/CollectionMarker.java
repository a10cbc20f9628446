/*
 * Declares an empty public interface that requires no methods of implementers.
 */
package unnamed;

public interface CollectionMarker {
}
