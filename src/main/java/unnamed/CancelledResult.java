package unnamed;

public class CancelledResult {
}
