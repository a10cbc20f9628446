package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;

/**
 * State of a saved-state registry: the providers registered by key, the bundle restored for them
 * (handed out once per key), whether restoring has happened, and whether state may still be saved.
 * The provider map is guarded by lock.
 */
public final class SavedStateHolder {
    public final Object lock = new Object();
    public final LinkedHashMap<String, BundleProvider> providers = new LinkedHashMap<>();
    public Bundle restoredState;
    public boolean restored;
    public boolean allowSavingState = true;

    /** Takes the saved bundle of the owner; a null bundle restores nothing. */
    public void restore(Bundle savedState) {
        if (restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        restoredState = savedState == null ? null : new Bundle(savedState);
        restored = true;
    }
}
