package unnamed;

public class CatalogHub {
}
