package unnamed;

import android.content.SharedPreferences;

/**
 * The message-retry control of the QSO panel: its selection is how many times a QSO message is
 * sent before the sequence gives up on it (QsoSession3.nextMessage's limit). It follows the
 * "message_retry" setting, 1 to 20 and 7 by default, as the settings load it.
 */
public final class ControlPanel {
    public final SharedPreferences preferences;
    // The limit taken for the QSO under way; 0 until the first QSO starts.
    private volatile int selected;

    public ControlPanel(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** The retry limit of the QSO under way, or the setting's value before any QSO started. */
    public int selectedIndex() {
        int limit = selected;
        return limit > 0 ? limit : readSetting();
    }

    /**
     * Kind 0 comes before a QSO starts: the control takes the setting's current value, so the whole
     * QSO keeps one retry limit even if the setting changes while it runs.
     */
    public void runAction(PanelAction action) {
        switch (action.kind) {
            case 0:
                selected = readSetting();
                return;
            default:
                throw new IllegalStateException("ControlPanel action " + action.kind + " is not known");
        }
    }

    private int readSetting() {
        return Math.max(1, Math.min(20, preferences.getInt("message_retry", 7)));
    }
}
