package unnamed;

public class ParkCatalog {
}
