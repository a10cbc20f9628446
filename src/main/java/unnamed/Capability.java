/*
 * Declares an empty public class; construction takes no arguments and does nothing.
 */
package unnamed;

public class Capability {
}
