package unnamed;

public class CatalogReplacement {
}
