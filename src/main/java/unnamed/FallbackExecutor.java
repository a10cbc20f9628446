package unnamed;

public final class FallbackExecutor {
}
