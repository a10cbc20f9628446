/*
 * Keeps a back-invoked callback registered with the dispatcher, at the given priority, for exactly
 * as long as the handler is enabled.
 */
package unnamed;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackCallbackRegistrar extends ClickHandler2 {
	public boolean registered;
	public final OnBackInvokedDispatcher dispatcher2;
	public final int priority;
	public final OnBackInvokedCallback callback;

	public BackCallbackRegistrar(OnBackInvokedDispatcher dispatcher2, int priority) {
		this.dispatcher2 = dispatcher2;
		this.priority = priority;
		// API 33 gets a plain method reference, newer levels use the adapter callback
		this.callback = (Build.VERSION.SDK_INT == 33) ? this::dispatchPending : new BackCallbackAdapter(this);
	}

	@Override
	public final void onConsumedChanged(boolean enabled) {
		OnBackInvokedCallback callback = this.callback;
		// The registered flag turns repeated calls with the same value into no-ops, so the
		// callback is never registered twice and never unregistered while it is absent.
		if (enabled && !this.registered) {
			this.dispatcher2.registerOnBackInvokedCallback(this.priority, callback);
			this.registered = true;
			return;
		}
		if (!enabled && this.registered) {
			this.dispatcher2.unregisterOnBackInvokedCallback(callback);
			this.registered = false;
		}
	}
}
