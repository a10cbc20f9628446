package unnamed;

public class CatalogFetch {
}
