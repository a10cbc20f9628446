/*
 * Two-state enum, READY or RETAINED, with no fields or behaviour.
 */
package unnamed;

public enum SaveState {
    READY,
    RETAINED;

    SaveState() {
    }
}
