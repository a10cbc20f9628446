package unnamed;

public class CatalogStatement {
}
