package unnamed;

/**
 * Which of the three log services (QRZ Logbook, Club Log, LoTW) an activation may log to, as
 * restored for its service checkboxes. Activation.flags holds the same three in that order.
 */
public final class ServiceLogFlags {
    public final boolean qrzEnabled;
    public final boolean clublogEnabled;
    public final boolean lotwEnabled;

    public ServiceLogFlags(boolean qrzEnabled, boolean clublogEnabled, boolean lotwEnabled) {
        this.qrzEnabled = qrzEnabled;
        this.clublogEnabled = clublogEnabled;
        this.lotwEnabled = lotwEnabled;
    }
}
