/*
 * Keeps the operator's station details and a few operating preferences in a SharedPreferences
 * instance that the caller supplies. Each getter reads one key and falls back to a default. Each
 * setter writes through an editor and calls apply(), so later reads from the same instance see the
 * new value right away while the disk write happens asynchronously. Text values pass through a
 * helper that turns null into an empty string and trims it, and callsign and grid are also
 * uppercased with the US locale.
 */
package app.belleto.app.data;

import android.content.SharedPreferences;

import java.util.Locale;

public final class OperatorProfileStore {
    private static final String CALLSIGN = "callsign";
    private static final String GRID = "grid";
    private static final String OPERATING_JURISDICTION = "operating_jurisdiction";
    private static final String CALLSIGN_PROMPTED = "callsign_prompted";
    private static final String CQ_SLOT = "cq_slot";
    private static final String HUNTER_QUEUE_CONTROL = "hunter_queue_control";
    private static final String POTA_AUTO_SPOT_DEFAULT = "pota_auto_spot_default";
    private static final String BACKGROUND_RECEIVE = "background_receive";
    private static final String RIG_AUDIO_DEVICE_KEY = "rig_audio_device_key";

    private final SharedPreferences preferences;

    /**
     * Rejects null up front, so no accessor below has to check the preferences instance.
     */
    public OperatorProfileStore(SharedPreferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException("SharedPreferences are required.");
        }
        this.preferences = preferences;
    }

    /**
     * Uppercases on read as well as on write, so a lowercase value stored under this key by other
     * code still comes back uppercase.
     */
    public String callsign() {
        return text(preferences.getString(CALLSIGN, "")).toUpperCase(Locale.US);
    }

    public String grid() {
        return text(preferences.getString(GRID, "")).toUpperCase(Locale.US);
    }

    public String jurisdiction() {
        return text(preferences.getString(OPERATING_JURISDICTION, ""));
    }

    /**
     * All three keys go through one editor, so they are applied together by a single apply()
     * rather than as three separate writes.
     */
    public void saveStation(String callsign, String grid, String jurisdiction) {
        preferences.edit()
                .putString(CALLSIGN, text(callsign).toUpperCase(Locale.US))
                .putString(GRID, text(grid).toUpperCase(Locale.US))
                .putString(OPERATING_JURISDICTION, text(jurisdiction))
                .apply();
    }

    /** The key of the audio device saved for the radio; empty when none is saved. */
    public String audioDeviceKey() {
        return text(preferences.getString(RIG_AUDIO_DEVICE_KEY, ""));
    }

    public void setAudioDeviceKey(String key) {
        preferences.edit().putString(RIG_AUDIO_DEVICE_KEY, text(key)).apply();
    }

    public boolean callsignPrompted() {
        return preferences.getBoolean(CALLSIGN_PROMPTED, false);
    }

    public void markCallsignPrompted() {
        preferences.edit().putBoolean(CALLSIGN_PROMPTED, true).apply();
    }

    /**
     * A missing, empty or unrecognized stored value reads as EVEN, and only ODD in any case and
     * with surrounding spaces reads as ODD; for example " odd " gives "ODD" and "X" gives "EVEN".
     */
    public String cqSlotName() {
        String slot = text(preferences.getString(CQ_SLOT, "EVEN")).toUpperCase(Locale.US);
        return "ODD".equals(slot) ? "ODD" : "EVEN";
    }

    /**
     * Applies the same normalization on write, so only ODD or EVEN is ever stored through this
     * method; for example "Odd " stores ODD, while null stores EVEN.
     */
    public void setCqSlotName(String slotName) {
        preferences.edit()
                .putString(CQ_SLOT, "ODD".equalsIgnoreCase(text(slotName)) ? "ODD" : "EVEN")
                .apply();
    }

    /**
     * Unlike the other text getters, returns the stored string without trimming it; the setter
     * trims before storing.
     */
    public String hunterQueueControlState() {
        return preferences.getString(HUNTER_QUEUE_CONTROL, "");
    }

    public void setHunterQueueControlState(String encoded) {
        preferences.edit().putString(HUNTER_QUEUE_CONTROL, text(encoded)).apply();
    }

    /**
     * Defaults to true when the key was never written, unlike background receive, which defaults
     * to false.
     */
    public boolean automaticPotaSpotDefault() {
        return preferences.getBoolean(POTA_AUTO_SPOT_DEFAULT, true);
    }

    public void setAutomaticPotaSpotDefault(boolean enabled) {
        preferences.edit().putBoolean(POTA_AUTO_SPOT_DEFAULT, enabled).apply();
    }

    public boolean backgroundReceiveEnabled() {
        return preferences.getBoolean(BACKGROUND_RECEIVE, false);
    }

    public void setBackgroundReceiveEnabled(boolean enabled) {
        preferences.edit().putBoolean(BACKGROUND_RECEIVE, enabled).apply();
    }

    /**
     * Shared null-to-empty and trim step used by every text accessor and setter here except the
     * hunter queue getter.
     */
    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
