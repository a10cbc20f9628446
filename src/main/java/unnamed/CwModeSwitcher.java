/*
 * Declares an empty public class; it holds no state and does nothing.
 */
package unnamed;

public class CwModeSwitcher {
}
