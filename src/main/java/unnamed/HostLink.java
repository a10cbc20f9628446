/*
 * Declares an empty public class, usable only through Object's inherited methods.
 */
package unnamed;

public class HostLink {
}
