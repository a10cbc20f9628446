/*
 * A single-method interface whose implementations return a value typed only as Object.
 */
package unnamed;

public interface ValueProvider {
	Object getValue();
}
