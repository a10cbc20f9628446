package unnamed;

public class BridgeHolder {
}
