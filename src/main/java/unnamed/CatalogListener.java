package unnamed;

public class CatalogListener {
}
