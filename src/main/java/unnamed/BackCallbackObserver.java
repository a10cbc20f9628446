/*
 * Registers two back-invoked callbacks built on the activity's OnBackInvokedDispatcher when the
 * lifecycle reports ON_CREATE, and ignores every other event.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public final class BackCallbackObserver implements LifecycleListener {
    public final LazyStateHolder host;
    public final ComponentHost activity;

    public BackCallbackObserver(LazyStateHolder host, ComponentHost activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(EventOwner source, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            LazyStateHolder registry = host;
            // The dispatcher is fetched anew at each ON_CREATE. The two registrars differ only in
            // their numeric argument and go into the state with different second arguments,
            // fetched by getState for each call.
            registry.getState().register(new BackCallbackRegistrar(dispatcher, 0), 1);
            registry.getState().register(new BackCallbackRegistrar(dispatcher, 1000000), 0);
        }
    }
}
