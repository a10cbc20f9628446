package unnamed;

public class CatalogTask2 {
}
