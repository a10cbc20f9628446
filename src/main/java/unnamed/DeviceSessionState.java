package unnamed;

public class DeviceSessionState {
}
