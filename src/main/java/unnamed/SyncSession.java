package unnamed;

public final class SyncSession {
    public CommandMatcher session; public RadioSession2 listener;
    public boolean ready; public boolean failed; public boolean stopped; public boolean connected; public boolean started;
    public final AppSupport owner;
    // The activity's side: the runtime coordinator and UI it was made with, the cleanup request
    // it waits on, the runtime once attached, and the lifecycle flags the activity keeps.
    public final ValueTriple coordinator;
    public final ActivityUiController ui;
    public CleanupRequest cleanupRequest;
    public RadioSession runtime;
    public boolean attached;
    public boolean destroyed;
    public boolean resumed;
    public boolean intentPending;

    /**
     * The first argument is not stored. All flags start false.
     */
    public SyncSession(RadioStartupHelper ignored, AppSupport owner) {
        this.owner = owner;
        this.coordinator = null;
        this.ui = null;
    }

    /** An activity's session with the runtime coordinator; nothing is attached yet. */
    public SyncSession(ValueTriple coordinator, ActivityUiController ui) {
        this.owner = null;
        this.coordinator = coordinator;
        this.ui = ui;
    }
}
