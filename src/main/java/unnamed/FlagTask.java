package unnamed;

/**
 * A flag change that a runtime piece (AppSupport with its UiBinding) posts to the UI thread.
 * Kind 2 is the spot-monitoring flag: the spot feeds and the live stream follow it, as
 * NetworkStop and HostAction turn them off.
 */
public final class FlagTask implements Runnable {
    public final AppSupport owner;
    public final boolean enabled;
    public final int kind;

    public FlagTask(AppSupport owner, boolean enabled, int kind) {
        this.owner = owner;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                ((UiBinding) owner.secondary).host.setSpotMonitoring(enabled);
                return;
            default:
                throw new IllegalStateException("Unknown flag task kind " + kind);
        }
    }
}
