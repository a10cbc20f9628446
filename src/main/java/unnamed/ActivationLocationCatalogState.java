package unnamed;

public class ActivationLocationCatalogState {
}
