package unnamed;

public class BoundExecutor {
}
