/*
 * Declares a final subclass of AbstractStateHolder with no members.
 */
package unnamed;

public final class PlaceholderSubclass extends AbstractStateHolder {
}
