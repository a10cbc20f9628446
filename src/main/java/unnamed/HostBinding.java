/*
 * Declares an empty public class; it defines no state or behavior.
 */
package unnamed;

public class HostBinding {
}
