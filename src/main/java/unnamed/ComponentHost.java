package unnamed;

import android.app.Activity;
import android.content.Intent;

import app.belleto.app.MainActivity;

/**
 * Base of the app's activity: the tree's copy of the component activity. It owns the activity
 * result registry and the lazily built back-callback state, and routes the platform's result
 * callbacks into the registry before the activity sees them.
 */
public abstract class ComponentHost extends Activity {
    /** Registry of launchers started from this activity; componentState is the same object. */
    public final ComponentState resultRegistry = new ComponentState(this);
    public final ComponentState componentState = resultRegistry;

    /**
     * Back-callback state, built on first use. Both names are read by callers and hold the same
     * lazy, so there is a single registration.
     */
    public final SynchronizedLazy sharedLazy = new SynchronizedLazy(new ActivityInitializer((MainActivity) this, 4));
    public final SynchronizedLazy stateHolder = sharedLazy;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes the registry does not own belong to the platform's own handling.
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!resultRegistry.dispatchPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
