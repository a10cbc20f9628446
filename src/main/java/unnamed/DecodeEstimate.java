package unnamed;

/**
 * A clock correction estimated from the time offsets of decoded stations: whether it is good
 * enough to apply, the correction and the median offset (ms), how many stations and receive
 * periods it rests on, their dispersion (ms) and a note on how it was judged.
 */
public final class DecodeEstimate {
    public final boolean accepted;
    public final int correction;
    public final int median;
    public final int stations;
    public final int windows;
    public final int dispersion;
    public final String reason;

    public DecodeEstimate(boolean accepted, int correction, int median, int stations, int windows, int dispersion,
                          String reason) {
        this.accepted = accepted;
        this.correction = correction;
        this.median = median;
        this.stations = stations;
        this.windows = windows;
        this.dispersion = dispersion;
        this.reason = reason;
    }
}
