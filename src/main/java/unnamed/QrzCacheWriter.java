package unnamed;

public class QrzCacheWriter {
}
