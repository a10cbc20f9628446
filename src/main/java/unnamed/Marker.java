/*
 * One method that turns a Mapper and a Dispatcher into a result.
 */
package unnamed;

public interface Marker {
    Object run(Mapper target, Dispatcher sink);
}
