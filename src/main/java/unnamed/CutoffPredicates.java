/*
 * Declares a public class that declares no fields and no methods at all.
 */
package unnamed;

public class CutoffPredicates {
}
