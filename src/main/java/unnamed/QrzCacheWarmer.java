package unnamed;

public class QrzCacheWarmer {
}
