package unnamed;

import android.content.SharedPreferences;

/**
 * The award window (MainActivity.awardWindow): its options live in the preferences, so each read
 * follows the setting as it stands; "show all stations" is off unless set.
 */
public final class AwardWindow {
    public static final String SHOW_ALL_STATIONS = "award_show_all_stations";

    public final SharedPreferences preferences;

    public AwardWindow(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public AwardOptions options() {
        return new AwardOptions(preferences.getBoolean(SHOW_ALL_STATIONS, false));
    }
}
