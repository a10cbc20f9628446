/*
 * Ties one activity-result request key to its owner's lifecycle through the shared ComponentState
 * registry. On start it registers the callback and contract under the key and delivers any result
 * that arrived in the meantime: first an already parsed value, then a raw ActivityResult kept in
 * the pending bundle. On stop it unregisters the callback. On destroy it frees the key's request
 * code unless the key was launched, drops any undelivered results with a warning, and detaches the
 * observers tied to the key.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ActivityResultLifecycleObserver implements LifecycleListener {

    public final ComponentState registry;
    public final String key;
    public final ResultCallback callback;
    public final Clock contract;

    public ActivityResultLifecycleObserver(ComponentState registry, String str, ResultCallback resultCallback, Clock clock) {
        this.registry = registry;
        this.key = str;
        this.callback = resultCallback;
        this.contract = clock;
    }

    @Override
    public void onStateChanged(EventOwner owner, LifecycleEvent event) {
        ActivityResult activityResult;
        ActivityResult droppedResult = null;

        if (LifecycleEvent.ON_START == event) {
            // Registering first puts the callback in place before the stored results below are
            // delivered.
            this.registry.callbacks.put(this.key, new ActivityResultRegistryEntry(this.callback, this.contract));
            if (this.registry.parsedResults.containsKey(this.key)) {
                Object obj = this.registry.parsedResults.get(this.key);
                // The value is removed before onResult, so the same result cannot be delivered
                // twice.
                this.registry.parsedResults.remove(this.key);
                this.callback.onResult(obj);
            }
            Bundle bundle = this.registry.pendingResults;
            // From API 34 the typed helper reads the parcelable; older versions read it untyped
            // and keep it only if it is an ActivityResult, so any other value counts as no result.
            if (Build.VERSION.SDK_INT >= 34) {
                activityResult = (ActivityResult) PackageCompat.getParcelableCompat(bundle, this.key);
            } else {
                Parcelable parcelable = bundle.getParcelable(this.key);
                activityResult = ActivityResult.class.isInstance(parcelable) ? (ActivityResult) parcelable : null;
            }
            if (activityResult != null) {
                this.registry.pendingResults.remove(this.key);
                // The raw result leaves the bundle first, then goes through the contract's
                // parseResult with its data and result code before it reaches the callback.
                this.callback.onResult(this.contract.parseResult(activityResult.data, activityResult.resultCode));
                return;
            }
            return;
        }
        if (LifecycleEvent.ON_STOP == event) {
            // Only the registration entry goes; stored results stay in the registry for a later
            // ON_START to deliver.
            this.registry.callbacks.remove(this.key);
            return;
        }
        if (LifecycleEvent.ON_DESTROY == event) {
            LinkedHashMap linkedHashMap = this.registry.lifecycleContainers;
            Bundle bundle = this.registry.pendingResults;
            LinkedHashMap linkedHashMap2 = this.registry.parsedResults;
            // A key still in launchedKeys keeps its request code; otherwise the code is removed
            // from both directions, codesByKey and keysByCode.
            if (!this.registry.launchedKeys.contains(this.key)) {
                Integer num = (Integer) this.registry.codesByKey.remove(this.key);
                if (num != null) {
                    this.registry.keysByCode.remove(num);
                }
            }
            this.registry.callbacks.remove(this.key);
            if (linkedHashMap2.containsKey(this.key)) {
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + this.key + ": " + linkedHashMap2.get(this.key));
                linkedHashMap2.remove(this.key);
            }
            if (bundle.containsKey(this.key)) {
                Bundle bundle2 = this.registry.pendingResults;
                if (Build.VERSION.SDK_INT >= 34) {
                    droppedResult = (ActivityResult) PackageCompat.getParcelableCompat(bundle2, this.key);
                } else {
                    Parcelable parcelable2 = bundle2.getParcelable(this.key);
                    if (ActivityResult.class.isInstance(parcelable2)) {
                        droppedResult = (ActivityResult) parcelable2;
                    }
                }
                // The warning prints null when the stored value is not an ActivityResult, but the
                // entry is removed from the bundle either way.
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + this.key + ": " + droppedResult);
                bundle.remove(this.key);
            }
            ActivityResultLifecycleObserverHolder activityResultLifecycleObserverHolder = (ActivityResultLifecycleObserverHolder) linkedHashMap.get(this.key);
            if (activityResultLifecycleObserverHolder != null) {
                ArrayList observers = activityResultLifecycleObserverHolder.observers;
                int size = observers.size();
                // Each observer listed for this key is removed from the holder's lifecycle, and
                // then the list and the holder entry are cleared.
                for (int i = 0; i < size; i++) {
                    activityResultLifecycleObserverHolder.lifecycle.removeObserver((LifecycleListener) observers.get(i));
                }
                observers.clear();
                linkedHashMap.remove(this.key);
            }
        }
    }
}
