/*
 * An empty public class that declares no fields, methods or state.
 */
package unnamed;

public class DisplayValue {
}
