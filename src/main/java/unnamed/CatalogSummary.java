package unnamed;

public class CatalogSummary {
}
