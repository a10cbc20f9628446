package unnamed;

public class CacheWarmer {
}
