package unnamed;

public class CleanupResult {
}
