package unnamed;

public class CatalogFormat {
}
