package unnamed;

public class GuardedExecutor {
}
