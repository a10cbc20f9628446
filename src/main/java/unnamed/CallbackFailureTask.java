package unnamed;

public class CallbackFailureTask {
}
