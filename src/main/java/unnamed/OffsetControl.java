package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The TX offset control: the offset lock switch and the offset changes that it gates. While the
 * gate is held (locked: a PTT commitment or RF is under way) a change is not run but queued in
 * pending as PhaseInfo entries (phase 1 an offset in Hz, phase 2 a lock change) for the next
 * transmit. MainActivity holds it as txOffsetControl and, where only the gate is read, offsetLock.
 */
public final class OffsetControl {
    public final MainActivityBridge bridge;
    // The queued changes; read and changed only while holding this log's lock.
    public final MessageLog pending = new MessageLog(1);
    public volatile boolean locked;

    public OffsetControl(MainActivityBridge bridge) {
        this.bridge = bridge;
    }

    /** Runs change now unless the gate is held; false tells the caller to queue it in pending. */
    public boolean tryRun(Runnable change) {
        if (locked) {
            return false;
        }
        change.run();
        return true;
    }

    public int txOffsetHz() {
        return bridge.txOffsetHz();
    }

    /**
     * Applies plan changes in order: a lock change (phase 2) is stored as the tx_offset_locked
     * setting in the settings hub's preferences, and the offsets (phase 1) go to the status area, where the
     * last one wins; force applies offsets even while the radio is busy. False when nothing was
     * applied.
     */
    public boolean submitChanges(String reason, List<PhaseInfo> changes, boolean force) {
        boolean applied = false;
        ArrayList<PhaseInfo> offsets = new ArrayList<>();
        for (PhaseInfo change : changes) {
            if (change.phase == 2) {
                ((SharedPreferences) bridge.activity.settings.target).edit()
                        .putBoolean("tx_offset_locked", change.applied).apply();
                bridge.logEvent(reason + ": locked=" + change.applied);
                applied = true;
            } else if (change.phase == 1) {
                offsets.add(change);
            }
        }
        if (!offsets.isEmpty()) {
            applied |= ((StatusCoordinator) bridge.activity.controllers.status).applyOffsets(reason, offsets, force);
        }
        return applied;
    }
}
