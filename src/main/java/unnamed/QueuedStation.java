package unnamed;

public class QueuedStation {
}
