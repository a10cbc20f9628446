package unnamed;

/** Last session message recorded for the USB (CAT) device and for the audio device. */
public final class DeviceSessionState {
    public Object usbDeviceSession;
    public Object audioDeviceSession;
}
