package unnamed;

public class CatalogSnapshot {
}
