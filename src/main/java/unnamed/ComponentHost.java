package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

import app.belleto.app.MainActivity;

/**
 * Base of the app's activity: the tree's copy of the component activity. It owns the activity
 * result registry and the lazily built back-callback state, and routes the platform's result
 * callbacks into the registry before the activity sees them.
 */
public abstract class ComponentHost extends Activity implements EventOwner, Provider {
    /** Registry of launchers started from this activity; componentState is the same object. */
    public final ComponentState resultRegistry = new ComponentState(this);
    public final ComponentState componentState = resultRegistry;

    /**
     * Back-callback state, built on first use. Both names are read by callers and hold the same
     * lazy, so there is a single registration.
     */
    public final SynchronizedLazy sharedLazy = new SynchronizedLazy(new ActivityInitializer((MainActivity) this, 4));
    public final SynchronizedLazy stateHolder = sharedLazy;

    /** The activity's lifecycle, moved by the report fragment installed in onCreate. */
    public final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    @Override
    public LifecycleRegistry getLifecycle() {
        return lifecycle;
    }

    @Override
    public LifecycleRegistry provide() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LifecycleHelper.installLifecycleDispatcher(this);
    }

    /** Numbers the launcher keys registered by this activity. */
    public final AtomicInteger nextLocalRequestCode = new AtomicInteger();

    /** Registers a launcher whose result goes to callback, parsed by contract. */
    public final ExchangeBuilder registerLauncher(ResultCallback callback, Clock contract) {
        return resultRegistry.register("activity_rq#" + nextLocalRequestCode.getAndIncrement(), callback, contract);
    }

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
