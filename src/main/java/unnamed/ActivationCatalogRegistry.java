package unnamed;

public class ActivationCatalogRegistry {
}
