package unnamed;

public class QueueDrainer {
}
