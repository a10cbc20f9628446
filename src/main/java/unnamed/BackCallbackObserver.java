package unnamed;

import android.window.OnBackInvokedDispatcher;

public final class BackCallbackObserver implements ky {
    public final ScheduleHost host;
    public final HostActivity activity;

    public BackCallbackObserver(ScheduleHost host, HostActivity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void k(ly source, iy event) {
        // Only ON_CREATE registers anything. Every other lifecycle event is ignored.
        if (event == iy.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            ScheduleHost registry = host;
            // Both registrars share one dispatcher and differ only in the value given to them and
            // to register.
            registry.getState().register(new BackCallbackRegistrar(dispatcher, 0), 1);
            registry.getState().register(new BackCallbackRegistrar(dispatcher, 1000000), 0);
        }
    }
}
