/*
 * An empty, non-final public class; instances carry no state or behaviour.
 */
package unnamed;

public class ContinuationOwner {
}
