package unnamed;

public class ActivationCatalogReference {
}
