package unnamed;

import android.app.Application;

/**
 * Calls that exist from API 28 on, kept in their own class so older releases never load them.
 */
public final class ProcessNameApi28 {
    private ProcessNameApi28() {
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }
}
