/*
 * Two-valued outcome telling whether an item was removed or kept.
 */
package unnamed;

public enum RetentionResult {
    REMOVED,
    RETAINED
}
