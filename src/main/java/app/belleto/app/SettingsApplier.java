package app.belleto.app;

import unnamed.ConfigSource;
import unnamed.MainActivityBridge;

/**
 * Puts restored settings back on the screen after a session restore: its bridge shows the restore
 * notice and refreshes the station fields, mode, offset and panels (ActionConsumer kinds 15 and 16,
 * through RestoreHooks).
 */
public final class SettingsApplier {
    /** The TX audio offset the settings stores read when none is saved. */
    public static final int DEFAULT_TX_OFFSET_HZ = 1500;

    public final MainActivityBridge bridge;

    public SettingsApplier(MainActivityBridge bridge) {
        this.bridge = bridge;
    }

    /** The offset a restore falls back to when the restored preferences hold none. */
    public int defaultTxOffset() {
        return DEFAULT_TX_OFFSET_HZ;
    }

    /**
     * The restore has just written its preferences: the configuration the activity keeps from
     * them is read anew, so what is read next is the restored one.
     */
    public void apply() {
        ConfigSource source = bridge.activity.configSource;
        if (source != null) {
            source.attached.set(false);
            source.reload();
        }
    }

    /**
     * The spectrum's TX offset markers are shown while the TX offset is locked (tx_offset_locked,
     * one of the settings a restore writes back).
     */
    public boolean markersEnabled() {
        return bridge.activity.settings.isTxOffsetLocked();
    }
}
