/*
 * An empty class with no fields, constructors or methods; instances hold no state.
 */
package unnamed;

public class BandSelector {
}
