package unnamed;

public class CatalogAdapter {
}
