/*
 * Single-method transform of a value, given a Dispatcher to work with.
 */
package unnamed;

public interface Mapper {
    Object apply(Object value, Dispatcher dispatcher);
}
