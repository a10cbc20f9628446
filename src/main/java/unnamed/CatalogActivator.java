package unnamed;

public class CatalogActivator {
}
