package unnamed;

public class PendingFlusher {
}
