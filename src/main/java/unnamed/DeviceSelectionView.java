package unnamed;

public class DeviceSelectionView {
}
