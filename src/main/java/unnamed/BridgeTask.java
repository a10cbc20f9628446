package unnamed;

public class BridgeTask {
}
