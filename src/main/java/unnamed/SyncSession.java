package unnamed;

public final class SyncSession {
    public CommandMatcher session; public RadioSession2 listener;
    public boolean ready; public boolean failed; public boolean stopped; public boolean connected; public boolean started;
    public final AppSupport owner;

    /**
     * The first argument is not stored. All flags start false.
     */
    public SyncSession(RadioStartupHelper ignored, AppSupport owner) {
        this.owner = owner;
    }
}
