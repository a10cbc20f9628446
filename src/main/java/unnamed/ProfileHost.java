package unnamed;

/**
 * The station profile reading the expected-TX-action check takes: the profile state last reported
 * by the profile store (null until one is).
 */
public final class ProfileHost {
    private volatile ProfileState current;

    public void update(ProfileState state) {
        current = state;
    }

    public ProfileState profileState() {
        return current;
    }
}
