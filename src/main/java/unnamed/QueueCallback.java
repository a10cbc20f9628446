package unnamed;

public class QueueCallback {
}
