package unnamed;

public class CatalogReferenceRow {
}
