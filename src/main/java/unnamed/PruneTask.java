package unnamed;

public class PruneTask {
}
