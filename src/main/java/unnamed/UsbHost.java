package unnamed;

/**
 * The operating panel's way to the radio's USB device: the activity binding that knows which
 * device the radio setup chose.
 */
public final class UsbHost {
    public final ActivityBinding owner;

    public UsbHost(ActivityBinding owner) {
        this.owner = owner;
    }
}
