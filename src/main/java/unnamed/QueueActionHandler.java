package unnamed;

public class QueueActionHandler {
}
