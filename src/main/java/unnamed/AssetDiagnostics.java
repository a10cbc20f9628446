package unnamed;

public class AssetDiagnostics {
}
