package unnamed;

public class PoolSet {
}
