/*
 * Abstract type joining SqlDatabase and Lifecycle that adds no members of its own.
 */
package unnamed;

public abstract class AbstractOptionItem implements SqlDatabase, Lifecycle {
}
