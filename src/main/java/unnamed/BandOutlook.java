package unnamed;

public enum BandOutlook {
    FAVORABLE, CAUTION, MIXED;
}
