/*
 * An empty public class with no fields, methods or stored state.
 */
package unnamed;

public class Digest {
}
