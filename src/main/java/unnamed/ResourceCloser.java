package unnamed;

import android.app.Activity;

/**
 * The activation start form's close generation. Every close() moves closeCount on, and a start or
 * button-enable task scheduled before that close finds a different count when it runs and drops
 * itself. The form's collaborators are kept for those tasks: the activation session support (its
 * primary is the bridge) and the program repository binding.
 */
public final class ResourceCloser implements AutoCloseable {
    public final Activity activity;
    public final AppSupport secondary;
    public final AppSupport spotTracker;
    public final ActivityBinding owner;
    public int closeCount;

    public ResourceCloser(Activity activity, AppSupport activationSession, AppSupport spotTracker,
                          ActivityBinding programRepository) {
        this.activity = activity;
        this.secondary = activationSession;
        this.spotTracker = spotTracker;
        this.owner = programRepository;
    }

    @Override
    public void close() {
        closeCount += 1;
    }
}
