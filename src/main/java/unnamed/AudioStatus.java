package unnamed;

/**
 * The state of the receive audio path: a capture device is present, it is routed to the app, and
 * its signal has been verified.
 */
public final class AudioStatus {
    public final boolean present;
    public final boolean routed;
    public final boolean verified;

    public AudioStatus(boolean present, boolean routed, boolean verified) {
        this.present = present;
        this.routed = routed;
        this.verified = verified;
    }
}
