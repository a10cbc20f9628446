package unnamed;

public class QueueDispatcher {
}
