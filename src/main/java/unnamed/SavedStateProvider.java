/*
 * Builds the saved-state Bundle for an activity. It starts from any pending state, then adds one
 * nested bundle per registry entry under that entry's key, skipping entries whose bundle is empty,
 * and finally clears dirty. The registry map is created lazily on first access.
 */
package unnamed;

import android.os.Bundle;

import app.belleto.app.MainActivity;

import java.util.Map;
import java.util.Set;

public final class SavedStateProvider implements BundleProvider {
    public boolean dirty;
    public final SynchronizedLazy registry;
    public final RuntimeServiceHub owner;
    public Bundle pendingState;

    public SavedStateProvider(RuntimeServiceHub owner, MainActivity owner2) {
        this.owner = owner;
        this.registry = new SynchronizedLazy(new ActivityInitializer(owner2, 5));
    }

    @Override
    public final Bundle toBundle() {
        // Pending state is copied first, so a registry entry with the same key replaces it.
        Bundle bundle = BundleFactory.bundleOf(new ObjectPair[0]);
        Bundle bundle2 = this.pendingState;
        if (bundle2 != null) {
            bundle.putAll(bundle2);
        }
        for (Map.Entry entry : (Set<Map.Entry>) ((OrderedEntryMap) this.registry.getValue()).entries.entrySet()) {
            String key = (String) entry.getKey();
            // Each value is a saved-state handle (RadioOperatingController(Map)); StateSaver is its
            // saved-state provider and keeps nothing but the handle.
            Bundle bundle3 = new StateSaver(0, (RadioOperatingController) entry.getValue()).toBundle();
            // An empty bundle is skipped, so a key with nothing to save does not appear in the
            // result.
            if (!bundle3.isEmpty()) {
                // A null key throws NullPointerException here, before putBundle is reached.
                key.getClass();
                bundle.putBundle(key, bundle3);
            }
        }
        this.dirty = false;
        return bundle;
    }
}
