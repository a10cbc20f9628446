package unnamed;

public class ActivityBridgeHolder {
}
