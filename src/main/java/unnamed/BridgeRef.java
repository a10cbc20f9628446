package unnamed;

public class BridgeRef {
}
