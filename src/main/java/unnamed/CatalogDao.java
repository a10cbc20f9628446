package unnamed;

public class CatalogDao {
}
