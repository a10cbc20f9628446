/*
 * Holds map view settings and normalizes every numeric input in the constructor, so code reading
 * the fields gets values already in range.
 */
package unnamed;

public final class MapViewConfig {
  public final int minZoom;
  public final int midZoom;
  public final int maxZoom;
  public final int paddingLeft;
  public final int paddingTop;
  public final int paddingRight;
  public final int paddingBottom;
  public final int minCount;
  public final int sampleSize;
  public final boolean animated;
  public final boolean visible;

  /**
   * Parameter order differs from field order: sampleSize comes before animated and visible, and
   * minCount comes last.
   */
  public MapViewConfig(int minZoom, int midZoom, int maxZoom,
      int paddingLeft, int paddingTop, int paddingRight,
      int paddingBottom, int sampleSize, boolean animated,
      final boolean visible, int minCount) {
    // Zooms are clamped to 0..85. midZoom is never below minZoom and maxZoom is never below it, so
    // min 10 and mid 8 give mid 10.
    this.minZoom = Math.max(0, Math.min(85, minZoom));
    this.midZoom = Math.max(this.minZoom, Math.max(0, Math.min(85, midZoom)));
    // maxZoom is bounded below by minZoom only, not by midZoom, so min 10, mid 50 and max 20 stay
    // as given.
    this.maxZoom = Math.max(this.minZoom, Math.max(0, Math.min(85, maxZoom)));
    this.paddingLeft = Math.max(0, paddingLeft);
    this.paddingTop = Math.max(0, paddingTop);
    this.paddingRight = Math.max(0, paddingRight);
    this.paddingBottom = Math.max(0, paddingBottom);
    this.minCount = Math.max(1, minCount);
    // Only 0 is replaced by 1 here; negative sample sizes pass through unchanged.
    this.sampleSize = sampleSize == 0 ? 1 : sampleSize;
    this.animated = animated;
    this.visible = visible;
  }
}
