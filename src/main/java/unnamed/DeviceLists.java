package unnamed;

public class DeviceLists {
}
