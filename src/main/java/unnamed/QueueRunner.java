package unnamed;

public class QueueRunner {
}
