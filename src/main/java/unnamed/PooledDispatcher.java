package unnamed;

public class PooledDispatcher {
}
