/*
 * Subclass of LinkedListHead that adds no state or behaviour.
 */
package unnamed;

public final class EmptyResult extends LinkedListHead {
}
