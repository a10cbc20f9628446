/*
 * Three save outcomes, declared in the order REJECTED, FAILED, SAVED.
 */
package unnamed;

public enum SaveResult {
    REJECTED,
    FAILED,
    SAVED
}
