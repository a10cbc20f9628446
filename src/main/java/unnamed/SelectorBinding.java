package unnamed;

/**
 * Ties one of the audio route spinners to its selector: preferenceKind 0 is the USB device, 1 the
 * RX audio device and 2 the TX audio device (DeviceSpinnerListener switches on it).
 */
public final class SelectorBinding {
    public final AudioRouteSelector selector;
    public final int preferenceKind;

    public SelectorBinding(AudioRouteSelector selector, int preferenceKind) {
        this.selector = selector;
        this.preferenceKind = preferenceKind;
    }
}
