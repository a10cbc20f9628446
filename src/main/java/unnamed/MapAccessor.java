package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The saved-state provider of a saved-state handle (RadioOperatingController built from a Map:
 * first holds the values, second the providers registered per key). Kind 1 asks every provider
 * for its bundle and stores it under its key, then writes all keys and values, in order, as the
 * "keys" and "values" lists that the handle is rebuilt from.
 */
public final class MapAccessor implements BundleProvider {
    public final int kind;
    public final RadioOperatingController handle;

    public MapAccessor(int kind, RadioOperatingController handle) {
        this.kind = kind;
        this.handle = handle;
    }

    @Override
    public Bundle toBundle() {
        if (kind != 1) {
            throw new IllegalStateException("No saved-state provider of kind " + kind);
        }
        // The providers are copied first: a provider may register or remove another one while it
        // saves.
        for (Map.Entry entry : new ArrayList<Map.Entry>(((LinkedHashMap) handle.second).entrySet())) {
            handle.putValue(((BundleProvider) entry.getValue()).toBundle(), (String) entry.getKey());
        }
        LinkedHashMap values = (LinkedHashMap) handle.first;
        ArrayList keys = new ArrayList(values.size());
        ArrayList stored = new ArrayList(values.size());
        for (Object key : values.keySet()) {
            keys.add(key);
            stored.add(values.get(key));
        }
        return BundleFactory.bundleOf(new ObjectPair[] {new ObjectPair("keys", keys), new ObjectPair("values", stored)});
    }
}
