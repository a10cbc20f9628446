package unnamed;

public class BoundedCache {
}
