package unnamed;

public class CatalogHandler {
}
