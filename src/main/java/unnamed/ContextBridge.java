package unnamed;

public class ContextBridge {
}
