/*
 * Lists three stop modes: NONE, STOP_REPLIES and STOP_HUNT.
 */
package unnamed;

public enum StopMode {
    NONE,
    STOP_REPLIES,
    STOP_HUNT;
}
