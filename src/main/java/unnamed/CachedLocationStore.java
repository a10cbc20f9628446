package unnamed;

public class CachedLocationStore {
}
