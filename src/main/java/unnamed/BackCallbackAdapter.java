package unnamed;

import android.window.OnBackAnimationCallback;

/**
 * The back callback of API 34 and newer: an animation-aware callback whose invocation runs the
 * registrar's pending back handling. Start, progress and cancel keep the platform's defaults.
 */
public final class BackCallbackAdapter implements OnBackAnimationCallback {
    public final BackCallbackRegistrar registrar;

    public BackCallbackAdapter(BackCallbackRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onBackInvoked() {
        registrar.dispatchPending();
    }
}
