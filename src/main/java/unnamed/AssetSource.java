package unnamed;

public class AssetSource {
}
