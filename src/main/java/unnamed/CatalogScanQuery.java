package unnamed;

public class CatalogScanQuery {
}
