package unnamed;

public class CleanupAction {
}
