package unnamed;

public class CatalogSource {
}
