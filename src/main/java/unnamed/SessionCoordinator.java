package unnamed;

import java.util.Locale;

/**
 * Pairs the owner of a session action with its peer: for the ADIF export the activity and its
 * bridge, for the last-call store the preference store and the call field it reads.
 */
public final class SessionCoordinator {
    public final Object host;
    public final Object peer;

    public SessionCoordinator(Object host, Object peer) {
        this.host = host;
        this.peer = peer;
    }

    /**
     * Preference key under which the last worked call of a mode family and award program is kept,
     * e.g. "last_call_pota_pota". No mode family gives the empty key, which stores nothing.
     */
    public static String lastCallKey(ActivityKind modeFamily, AwardProgram workflow) {
        if (modeFamily == null) {
            return "";
        }
        String key = "last_call_" + modeFamily.name().toLowerCase(Locale.US);
        if (workflow != null) {
            key = key + "_" + workflow.toString().toLowerCase(Locale.US);
        }
        return key;
    }
}
