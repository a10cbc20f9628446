/*
 * An empty public class; it holds no data and defines no behaviour.
 */
package unnamed;

public class Dispatcher2 {
}
