package unnamed;

public class CatalogUpdater {
}
