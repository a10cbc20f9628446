package unnamed;

public class CatalogRecord {
}
