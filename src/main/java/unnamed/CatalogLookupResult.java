package unnamed;

public class CatalogLookupResult {
}
