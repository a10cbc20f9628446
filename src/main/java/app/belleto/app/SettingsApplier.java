package app.belleto.app;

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
}
