/*
 * Implements MessageChannel with fixed answers. publish logs the line as a warning, takeMessage
 * returns the stored callsign normalized and upper-cased, isReady asks AppSupport whether the
 * network is available, submit declines every task, and reject logs a fixed operator-attention
 * event. The kind field picks a branch in each method, but every pair of branches does the same
 * thing. The preferences and the support object are only read.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public final class LotwLogCallbacks
    implements MessageChannel {
    public final int kind;
    public final AppSupport support;
    public final SharedPreferences preferences;

    public LotwLogCallbacks(AppSupport operationBus,
        SharedPreferences settings,
        int kind) {
        this.kind = kind;
        support = operationBus;
        preferences = settings;
    }

    /**
     * Writes the line as a warning under the BelleTo tag; logging failures never reach the caller.
     */
    @Override
    public void publish(String line) {
        switch (kind) {
        case 0:
            try {
                Log.w("BelleTo", line);
            } catch (RuntimeException | LinkageError ignored) {
                /* Logging failures are ignored. */
            }
            break;
        default:
            try {
                Log.w("BelleTo", line);
            } catch (RuntimeException | LinkageError ignored) {
                /* Logging failures are ignored. */
            }
            break;
        }
    }

    @Override
    public String takeMessage() {
        switch (kind) {
        case 0:
            // A missing "callsign" preference reads as an empty string before normalizing.
            // Locale.US keeps the upper-casing independent of the device locale.
            return SettingsStore.normalizeText(preferences.getString("callsign", ""))
                .toUpperCase(Locale.US);
        default:
            return SettingsStore.normalizeText(preferences.getString("callsign", ""))
                .toUpperCase(Locale.US);
        }
    }

    @Override
    public boolean isReady() {
        switch (kind) {
        case 0:
            return support.isNetworkAvailable();
        default:
            return support.isNetworkAvailable();
        }
    }

    @Override
    public boolean submit(Runnable task,
        String message) {
        switch (kind) {
        case 0:
            // The task is not run and false is returned, so callers see every submission refused.
            return false;
        default:
            return false;
        }
    }

    @Override
    public void reject(String message) {
        switch (kind) {
        case 0:
            try {
                // The rejection text is not logged; only the fixed event line is written, under
                // the same tag and with the same failure handling as publish.
                Log.w("BelleTo",
                    "LOTW|event=OPERATOR_ATTENTION_REQUIRED");
            } catch (RuntimeException | LinkageError ignored) {
                /* Logging failures are ignored. */
            }
            break;
        default:
            try {
                Log.w("BelleTo",
                    "LOTW|event=OPERATOR_ATTENTION_REQUIRED");
            } catch (RuntimeException | LinkageError ignored) {
                /* Logging failures are ignored. */
            }
            break;
        }
    }
}
