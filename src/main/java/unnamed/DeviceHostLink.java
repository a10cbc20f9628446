package unnamed;

public class DeviceHostLink {
}
