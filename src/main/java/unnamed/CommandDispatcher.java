package unnamed;

public class CommandDispatcher {
}
