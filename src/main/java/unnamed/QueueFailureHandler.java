package unnamed;

public class QueueFailureHandler {
}
