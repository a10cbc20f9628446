package unnamed;

public class HorizonProfileCacheEntry {
}
