/*
 * Rebuilds the activity's result-registry mappings from the bundle saved under
 * "android:support:activity-result". The saved request codes and keys are read as two parallel
 * lists. Launched keys and pending results are then added into the live registry (componentState),
 * and each key is registered again with its saved code in both directions. If there is no bundle,
 * or either list is missing, nothing is changed.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Map;

public final class ActivityResultRestorer {
    public final MainActivity activity;

    public ActivityResultRestorer(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Restores activity result handling from saved state.
     * Restores: rcToKey mapping, keyToRc mapping, launched keys, pending results
     */
    public final void restoreActivityResults(Context context) {
        Bundle bundle = ((RuntimeServiceHub) activity.savedStateController.registry).consumeRestoredState("android:support:activity-result");
        if (bundle == null) {
            return;
        }

        ComponentState componentState = activity.resultRegistry;
        Map keyToRc = componentState.keyToRc;
        Map rcToKey = componentState.rcToKey;
        Bundle pendingResult = componentState.pendingResults;

        // keys IDs (request codes)
        ArrayList rcs = bundle.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS");
        // keys (String)
        ArrayList keys = bundle.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS");

        // Both lists are checked before any live state is touched, so an incomplete bundle leaves
        // the registry exactly as it was.
        if (keys == null || rcs == null) {
            return;
        }

        // launched keys
        ArrayList launchedKeys = bundle.getStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS");
        if (launchedKeys != null) {
            componentState.launchedKeys.addAll(launchedKeys);
        }

        // pending result bundle
        Bundle pendingResultBundle = bundle.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT");
        if (pendingResultBundle != null) {
            pendingResult.putAll(pendingResultBundle);
        }

        // rcs is read with the same index as keys, so the two lists must be in matching order and
        // rcs at least as long as keys; a shorter rcs makes rcs.get(i) throw
        // IndexOutOfBoundsException.
        int size = keys.size();
        for (int i = 0; i < size; i++) {
            String key = (String) keys.get(i);
            // A key already registered in this process first loses its old code. The reverse entry
            // for the old code is dropped only when no pending result is stored under the key.
            // Example: live "k" has 7, saved "k" has 12, no pending result; afterwards keyToRc
            // maps k to 12, and rcToKey gains 12 to k and loses 7 to k.
            if (keyToRc.containsKey(key)) {
                Integer oldRc = (Integer) keyToRc.remove(key);
                if (!pendingResult.containsKey(key)) {
                    // The remove needs rcToKey to be a mutable map; a CharSource instance instead
                    // raises a cast failure naming kotlin.collections.MutableMap.
                    if (rcToKey instanceof CharSource) {
                        BundleFactory.failCast(rcToKey, "kotlin.collections.MutableMap");
                        throw null;
                    }
                    rcToKey.remove(oldRc);
                }
            }
            int newRc = (Integer) rcs.get(i);
            String newKey = (String) keys.get(i);
            // newKey is the same element as key; both maps are written, so each code and key
            // resolve to each other after the loop.
            rcToKey.put(newRc, newKey);
            componentState.keyToRc.put(newKey, newRc);
        }
    }
}
