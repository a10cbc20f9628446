/*
 * Runnable that reaches MainActivity through a MainActivityBridge and performs one of two UI
 * updates, chosen by kind.
 */
package unnamed;

import app.belleto.app.MainActivity;

/**
 * kind 0 refreshes the operating view. Any other value shows decodes, and only while a runtime (and
 * its views) is attached.
 */
public final class RunnableAdapter implements Runnable {
    public final int kind;
    public final MainActivityBridge bridge;

    public RunnableAdapter(MainActivityBridge mainActivityBridge, int i) {
        this.kind = i;
        this.bridge = mainActivityBridge;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivityBridge mainActivityBridge = this.bridge;
        switch (i) {
            case 0:
                mainActivityBridge.refreshOperatingView();
                return;
            default:
                // The activity and its syncSession are read when run executes, not when the
                // runnable was built, so the check sees the current session.
                MainActivity mainActivity = mainActivityBridge.activity;
                SyncSession session = mainActivity.syncSession;
                // A missing, detached or destroyed session skips the update silently.
                if (session != null && session.attached && !session.destroyed) {
                    ((RuntimeServiceHub) mainActivity.controllers.runtimeHub).showDecodes();
                }
                return;
        }
    }
}
