package unnamed;

public class CatalogSlot {
}
