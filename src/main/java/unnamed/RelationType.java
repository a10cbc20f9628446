/*
 * Four relation kinds, from an exact match down to nearby only.
 */
package unnamed;

public enum RelationType {
    EXACT,
    CONTAINED_IN,
    OVERLAPS,
    NEARBY_ONLY
}
