package unnamed;

/**
 * The log-service options an activation program starts with: for QRZ Logbook, Club Log and LoTW,
 * the program's saved default (whether the box starts checked) and whether the service is set up
 * now (whether the box may be used, and whether a new default is saved for it).
 */
public final class ActivationHelper {
    public final boolean qrzDefault;
    public final boolean clubLogDefault;
    public final boolean lotwDefault;
    public final boolean qrzEnabled;
    public final boolean clubLogEnabled;
    public final boolean lotwEnabled;

    public ActivationHelper(ServiceLogFlags defaults, boolean qrzEnabled, boolean clubLogEnabled, boolean lotwEnabled) {
        this.qrzDefault = defaults.qrzEnabled;
        this.clubLogDefault = defaults.clublogEnabled;
        this.lotwDefault = defaults.lotwEnabled;
        this.qrzEnabled = qrzEnabled;
        this.clubLogEnabled = clubLogEnabled;
        this.lotwEnabled = lotwEnabled;
    }
}
