package unnamed;

public class CatalogSubscription {
}
