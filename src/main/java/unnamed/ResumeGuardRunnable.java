package unnamed;

import app.belleto.app.MainActivity;

/** Runnable that pauses the writer or refreshes the activity's views. */
public final class ResumeGuardRunnable implements Runnable
{
    public ResumeGuardRunnable(
        final BackgroundWriter one,
        final int idx
    ) {
        this.idx = idx;
        this.owner = one;
    }

    public final int idx;
    public final BackgroundWriter owner;

    @Override
    public void run() {
        // idx 0 pauses the writer; any other idx handles the pending flag and the view refresh.
        switch(idx) {
            case 0: {
                owner.setPaused(true);
                break;
            }
            default: {
                // While the activity is in the background or going away, drop the
                // pending flag; otherwise consume it and refresh the views.
                final MainActivity activity = owner.owner.activity;
                final boolean z =
                        (activity.inBackground || activity.isFinishing()) || activity.isDestroyed();
                {
                    // pending and count change together under owner.lock. count only grows when a
                    // set flag is consumed by a live activity.
                    synchronized (owner.lock) {
                        if (z) {
                            owner.pending = false;
                        } else if (owner.pending) {
                            owner.pending = false;
                            ++owner.count;
                        }
                    }
                }
                // The views refresh outside the lock, and only when the activity is live.
                if (!z) {
                    final var hub = activity.services.hub;
                    ((RuntimeServiceHub) hub).showWorkflow();
                    ((RuntimeServiceHub) hub).showDecodes();
                }
                break;
            }
        }
    }

}
