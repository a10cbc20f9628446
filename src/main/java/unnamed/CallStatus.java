/*
 * Five call states: none, running, call limit reached, failed and external.
 */
package unnamed;

public enum CallStatus {
    NONE,
    RUNNING,
    MAX_CALLS,
    FAILED,
    EXTERNAL
}
