package unnamed;

public class QueuedFrame {
}
