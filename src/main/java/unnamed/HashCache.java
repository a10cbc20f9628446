package unnamed;

public class HashCache {
}
