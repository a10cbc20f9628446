package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.belleto.app.MainActivity;

import java.util.LinkedHashSet;

import kotlin.Unit;

/**
 * Lazily creates activity-scoped objects, with kind choosing which one. Kinds 0 and 6 and above
 * return Unit after a side effect.
 */
public final class ActivityInitializer implements Accessor {
    public final MainActivity activity;
    public final int kind;

    public ActivityInitializer(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        return create();
    }

    public final Object create() {
        Unit result = Unit.INSTANCE;
        MainActivity c = this.activity;
        switch (kind) {
        case 0:
            c.reportFullyDrawn();
            return result;
        case 1:
            // The executor runs a kind 0 initializer, which reports the activity as fully drawn.
            return new SerialTaskQueue(c.drawListener, new ActivityInitializer(c, 0));
        case 2:
            Object getSentinel;
            // A sentinel is a bare identity object: only its presence in members counts.
            Object expectedDraftId = new Object();
            BackDispatcher host = ((LazyStateHolder) c.stateHolder.getValue()).getState();
            // The listener is notified only when the set did not already hold this sentinel.
            if (((LinkedHashSet) host.members).add(expectedDraftId)) {
                ((BackDispatcher.MemberListener) host.listener).onAdded(host, expectedDraftId, -1);
            }
            getSentinel = expectedDraftId;
            return getSentinel;
        case 3:
            // The default view-model factory is the tree's Application-aware factory copy; the
            // view model that keeps saved state comes from kind 5, so no intent extras are needed.
            return new AndroidViewModelFactory(c.getApplication());
        case 4:
            LazyStateHolder backCallbackDelegate = new LazyStateHolder(new BackFallback(c));
            // The back callback is registered only on API 33 and later, and always on the main
            // thread. Off the main thread, registration is posted to the main looper.
            if (Build.VERSION.SDK_INT >= 33) {
                if (CommonUtils.objectsEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    c.getLifecycle().addObserver(new BackCallbackObserver(backCallbackDelegate, c));
                } else {
                    new Handler(Looper.getMainLooper()).post(new DispatchTask(17, c, backCallbackDelegate));
                }
            }
            return backCallbackDelegate;
        case 5:
            return StationUtils.obtainSavedStateViewModel(c);
        default:
            // Stop cancels pending input events; destroy releases the retained view-model owners.
            c.getLifecycle().addObserver(new LifecycleObserver(0, c));
            c.getLifecycle().addObserver(new LifecycleObserver(1, c));
            return result;
        }
    }
}
