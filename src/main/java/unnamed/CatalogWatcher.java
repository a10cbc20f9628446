package unnamed;

public class CatalogWatcher {
}
