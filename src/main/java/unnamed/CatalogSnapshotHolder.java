package unnamed;

public class CatalogSnapshotHolder {
}
