package unnamed;

public class QueuedContact {
}
