package unnamed;

import java.io.IOException;

/** ClubLog refused the account's request; retrying will not help until access is reviewed. */
public final class ClubLogAccessDeniedException extends IOException {
    public ClubLogAccessDeniedException(String message) {
        super(message);
    }
}
