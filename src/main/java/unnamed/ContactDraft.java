package unnamed;

/**
 * A draft contact (Records.fromMessage): the other station's call, mode, band, frequency, signal
 * and locator as a decoded message or spot gave them, our callsign and grid, and when it was made.
 */
public class ContactDraft {
    public final String callsign;
    public final FtMode mode;
    public final Band band;
    public final long frequencyHz;
    public final int snr;
    public final String theirLocator;
    public final String myCallsign;
    public final String myGrid;
    public final long startedAt;

    public ContactDraft(String callsign, FtMode mode, Band band, long frequencyHz, int snr, String theirLocator,
            String myCallsign, String myGrid, long startedAt) {
        this.callsign = callsign;
        this.mode = mode;
        this.band = band;
        this.frequencyHz = frequencyHz;
        this.snr = snr;
        this.theirLocator = theirLocator;
        this.myCallsign = myCallsign;
        this.myGrid = myGrid;
        this.startedAt = startedAt;
    }
}
