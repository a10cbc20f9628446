/*
 * Holds one final reference to an AudioCapture, set when constructed.
 */
package unnamed;

public final class ReferenceHolder {
    public final AudioCapture target;

    public ReferenceHolder(AudioCapture target) {
        this.target = target;
    }
}
