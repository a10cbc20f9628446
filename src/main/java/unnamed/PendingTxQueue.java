package unnamed;

public class PendingTxQueue {
}
