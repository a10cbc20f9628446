package unnamed;

public class PendingLog {
}
