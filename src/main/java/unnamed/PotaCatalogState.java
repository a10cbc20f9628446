package unnamed;

public class PotaCatalogState {
}
