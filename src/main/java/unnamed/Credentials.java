package unnamed;

/**
 * A saved logbook account as read from settings: the login, the station call it uploads for,
 * whether uploading is on and since when, and the last delivery failure. Readers use the names of
 * their own service for the same values (logbookCall for callsign, sinceMillis and changeMillis
 * for since).
 */
public class Credentials {
    /** When uploading was turned on; QSOs changed before then are not backfilled. 0 when off. */
    public final long since;
    public final long sinceMillis;
    public final long changeMillis;
    public final String email;
    public final String password;
    public final String callsign;
    public final String logbookCall;
    public final String uploadFailure;
    public final boolean enabled;

    public Credentials(long since, String email, String password, String callsign, String uploadFailure, boolean enabled) {
        this.since = since;
        this.sinceMillis = since;
        this.changeMillis = since;
        this.email = email;
        this.password = password;
        this.callsign = callsign;
        this.logbookCall = callsign;
        this.uploadFailure = uploadFailure;
        this.enabled = enabled;
    }

    /** The password never appears in logs or diagnostics. */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(callsign=" + callsign + ", enabled=" + enabled + ", since=" + since + ")";
    }
}
