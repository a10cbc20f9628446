/*
 * A public class with no members; instances carry no state or behavior.
 */
package unnamed;

public class CoroutineRunner {
}
