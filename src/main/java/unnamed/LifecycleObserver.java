/*
 * Dispatches each lifecycle event by kind and casts target to what that kind expects: kinds 0 and
 * 1 take the main activity, and any other kind takes a saved-state restarter.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import app.belleto.app.MainActivity;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Lifecycle callback whose work depends on its kind: cancels pending input on stop,
 * releases retained state on destroy, or tracks whether the target is started.
 */
public final class LifecycleObserver implements PairCallback {
    public final int kind;

    public final Object target;

    public LifecycleObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(EventOwner source, LifecycleEvent event) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                Activity mainActivity = (MainActivity) target;
                if (event == LifecycleEvent.ON_STOP) {
                    // peekDecorView does not create a decor view, so an activity stopped before
                    // its view existed is skipped.
                    Window window = mainActivity.getWindow();
                    if (window != null) {
                        View decorView = window.peekDecorView();
                        if (decorView != null) decorView.cancelPendingInputEvents();
                    }
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) target;
                if (event == LifecycleEvent.ON_DESTROY) {
                    // The bridge drops its activity reference on every destroy, including one
                    // caused by a configuration change.
                    mainActivity.bridge.activity = null;
                    // Registered resource owners are released and the registry is emptied only on
                    // a final destroy, so they survive a configuration change such as rotation.
                    if (!mainActivity.isChangingConfigurations()) {
                        LinkedHashMap registry = mainActivity.registry().registry;
                        for (ResourceOwner value : (Collection<ResourceOwner>) registry.values()) {
                            value.releaseAll();
                        }
                        registry.clear();
                    }
                    DrawListener drawListener = mainActivity.drawListener;
                    Activity owner = drawListener.owner;
                    // The draw listener is removed both as a posted callback on the decor view and
                    // from its view tree observer, whatever the reason for the destroy.
                    owner.getWindow().getDecorView().removeCallbacks(drawListener);
                    owner.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawListener);
                }
                return;
            }
            default: {
                SavedStateRestarter restarter = (SavedStateRestarter) target;
                // enabled is true between start and stop; other events leave it unchanged.
                if (event == LifecycleEvent.ON_START) {
                    restarter.enabled = true;
                } else if (event == LifecycleEvent.ON_STOP) {
                    restarter.enabled = false;
                }
                return;
            }
        }
    }

}
