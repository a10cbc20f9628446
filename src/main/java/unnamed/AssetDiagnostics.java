package unnamed;

/**
 * Told about problems met while the bundled profile assets are read (DecoderSettingsView's asset
 * form holds one).
 */
public interface AssetDiagnostics {
    /** The asset is stored compressed in the APK, so it cannot be opened through a descriptor. */
    void onCompressedAsset();
}
