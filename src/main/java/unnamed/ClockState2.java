package unnamed;

/**
 * One picture of the clock authority for its panel: which source rules the clock and how sure it
 * is, and the state of each source (GNSS, Android network time, manual entry, decode sync). Levels
 * are the panel's state levels, which pick the colours.
 */
public final class ClockState2 {
    public int authorityLevel;
    public String authorityStatus = "";
    public String utcText = "";
    public String sourceName = "";
    public String freshness = "";
    public String confidence = "";
    public String confidenceBasis = "";

    public boolean waitingForGps;
    public String gnssDetail = "";
    public int gnssLevel;
    public boolean gnssActive;
    public boolean gnssRetryEnabled;

    public String androidTimeDetail = "";
    public int androidTimeLevel;
    public boolean androidTimeActive;
    public boolean androidTimeRetryEnabled;

    public boolean manualEditable;
    public boolean manualActive;
    public String manualStatus = "";
    public String manualUtcInput = "";

    public boolean decodeSyncAvailable;
    public boolean decodeSyncMeasured;
    public boolean decodeSyncRunnable;
    public int decodeSyncLevel;
    public String decodeSyncStatus = "";
}
