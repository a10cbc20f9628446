package unnamed;

public class CachedPreferences {
}
