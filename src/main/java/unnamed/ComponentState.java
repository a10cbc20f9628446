package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.belleto.app.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The activity's result registry. Request codes map to launcher keys in both directions; results
 * that arrive while no callback is registered wait in pendingResults (raw) or parsedResults
 * (already parsed) until the key's owner starts again.
 *
 * Callers reach the same maps under several names, so each alias below is the same object.
 */
public final class ComponentState {
    public final ComponentHost host;

    /** Request code to launcher key. */
    public final LinkedHashMap keysByCode = new LinkedHashMap();
    public final LinkedHashMap rcToKey = keysByCode;
    public final LinkedHashMap keys = keysByCode;

    /** Launcher key to request code, in registration order (saved state keeps that order). */
    public final LinkedHashMap codesByKey = new LinkedHashMap();
    public final LinkedHashMap keyToRc = codesByKey;
    public final LinkedHashMap requestCodes = codesByKey;
    public final LinkedHashMap registeredCodes = codesByKey;

    /** Key to its registered callback and contract. */
    public final LinkedHashMap callbacks = new LinkedHashMap();
    public final LinkedHashMap configs = callbacks;

    /** Keys launched and still waiting for their result. */
    public final ArrayList launchedKeys = new ArrayList();
    public final ArrayList delivered = launchedKeys;

    /** Results parsed before a callback was there to take them. */
    public final LinkedHashMap parsedResults = new LinkedHashMap();
    public final LinkedHashMap results = parsedResults;

    /** Raw results (ActivityResult parcels) kept until the key's owner starts. */
    public final Bundle pendingResults = new Bundle();
    public final Bundle pending = pendingResults;

    /** Key to the lifecycle observers it added. */
    public final LinkedHashMap lifecycleContainers = new LinkedHashMap();

    public ComponentState(ComponentHost host) {
        this.host = host;
    }

    /**
     * Registers callback and contract under key and gives the launcher that starts its request.
     * The key keeps its request code when it had one (restored state); a new key gets a random
     * code above the 16-bit range that no other key uses. A result that arrived while the key had
     * no callback is handed over at once.
     */
    public final ExchangeBuilder register(String key, ResultCallback callback, Clock contract) {
        if (!codesByKey.containsKey(key)) {
            int code;
            do {
                code = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE - 0x10000) + 0x10000;
            } while (keysByCode.containsKey(code));
            keysByCode.put(code, key);
            codesByKey.put(key, code);
        }
        callbacks.put(key, new ActivityResultRegistryEntry(callback, contract));
        if (parsedResults.containsKey(key)) {
            Object parsed = parsedResults.remove(key);
            callback.onResult(parsed);
        }
        ActivityResult raw = (ActivityResult) pendingResults.getParcelable(key);
        if (raw != null) {
            pendingResults.remove(key);
            callback.onResult(contract.parseResult(raw.data, raw.resultCode));
        }
        return new ExchangeBuilder(this, key, contract);
    }

    /**
     * Hands a raw activity result to the key registered under requestCode. It goes straight to the
     * callback only when one is registered and the key was launched; otherwise it is kept raw.
     * Returns false when no key owns the code.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = (String) keysByCode.get(requestCode);
        if (key == null) {
            return false;
        }
        ActivityResultRegistryEntry entry = (ActivityResultRegistryEntry) callbacks.get(key);
        if (entry != null && entry.callback != null && launchedKeys.contains(key)) {
            entry.callback.onResult(entry.contract.parseResult(data, resultCode));
            launchedKeys.remove(key);
        } else {
            // A raw result replaces any parsed one for the same key.
            parsedResults.remove(key);
            pendingResults.putParcelable(key, new ActivityResult(data, resultCode));
        }
        return true;
    }

    /**
     * Starts the request for a launcher. A contract that can answer at once gets its answer posted
     * to the main thread; otherwise its intent is started as a permission request or as an
     * activity for result.
     */
    public final void dispatchLaunch(int requestCode, Clock contract, Serializable input) {
        MainActivity activity = (MainActivity) host;
        Object immediate = contract.immediateResult(activity, input);
        Handler main = new Handler(Looper.getMainLooper());
        if (immediate != null) {
            main.post(new DeferredAction(this, requestCode, immediate, 3));
            return;
        }
        Intent intent = contract.createIntent(activity, input);
        if (intent.getExtras() != null && intent.getExtras().getClassLoader() == null) {
            intent.setExtrasClassLoader(activity.getClassLoader());
        }
        Bundle options = null;
        if (intent.hasExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")) {
            options = intent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
            intent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
        }
        String action = intent.getAction();
        if ("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(action)) {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            if (permissions == null) {
                permissions = new String[0];
            }
            activity.requestPermissions(Arrays.copyOf(permissions, permissions.length), requestCode);
            return;
        }
        activity.startActivityForResult(intent, requestCode, options);
    }

    /** Permission results come back as an intent so the contract can parse them like any other. */
    public final boolean dispatchPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent data = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grantResults);
        return dispatchResult(requestCode, Activity.RESULT_OK, data);
    }
}
