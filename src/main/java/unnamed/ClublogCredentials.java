package unnamed;

/** The ClubLog account as the settings store saves it. */
public final class ClublogCredentials extends Credentials {
    public ClublogCredentials(long since, String email, String password, String callsign, String uploadFailure, boolean enabled) {
        super(since, email, password, callsign, uploadFailure, enabled);
    }
}
