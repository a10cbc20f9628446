package unnamed;

public class QueueFilter {
}
