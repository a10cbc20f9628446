/*
 * Declares an empty base class that has no state or behaviour.
 */
package unnamed;

public class AbstractStateHolder {
}
