package unnamed;

public class CatalogStore {
}
