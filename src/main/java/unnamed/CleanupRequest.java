package unnamed;

public class CleanupRequest {
}
