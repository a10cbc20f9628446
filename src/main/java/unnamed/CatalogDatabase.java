package unnamed;

public class CatalogDatabase {
}
