package unnamed;

/**
 * A saved picture of the waterfall: its pixels row by row, a marker per row (non-zero where a
 * row had its noise reading), the noise floor per bin, and how many rows hold data.
 */
public final class SpectrumFrame {
    public final int[] pixels;
    public final byte[] rowMarkers;
    public final double[] noiseFloor;
    public final int rowCount;

    public SpectrumFrame(int[] pixels, byte[] rowMarkers, double[] noiseFloor, int rowCount) {
        this.pixels = pixels;
        this.rowMarkers = rowMarkers;
        this.noiseFloor = noiseFloor;
        this.rowCount = rowCount;
    }
}
