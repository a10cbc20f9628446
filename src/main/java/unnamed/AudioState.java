/*
 * How far a transmission's audio write has come: NEW until the tracker's first non-empty write,
 * then WRITTEN.
 */
package unnamed;

public enum AudioState {
    NEW, WRITTEN;
}
