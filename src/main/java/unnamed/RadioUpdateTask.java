/*
 * Mode 0 works on the QSO queue manager. When both records map to a rig mode, it logs a WORKED
 * event, points matching transmissions from the old record to the new one and clears their pending
 * flag, then syncs with the current time, all under the manager's lock. When only the old record
 * has a rig mode, it clears that record's transmissions instead. The other mode replaces the first
 * stored entry whose dedupe key equals the old record's with the new record. It then updates the
 * key index and bumps the history version, all while holding the history's monitor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/*
 * Deferred replacement of one log record by another. Mode 0 updates the QSO queue,
 * any other mode updates the receive window history.
 */
public final class RadioUpdateTask implements Runnable {

    public final int mode;

    public final RadioDeviceController owner;
    public final QsoRecord2 first;
    public final QsoRecord2 second;

    public RadioUpdateTask(RadioDeviceController owner, QsoRecord2 src, QsoRecord2 dst, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = src;
        this.second = dst;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                RadioDeviceController owner = this.owner;
                QsoRecord2 oldE = this.first;
                QsoRecord2 newE = this.second;
                FtMode oldMode = oldE.mode.toRigMode();
                FtMode newMode = newE.mode.toRigMode();
                // When the old record has no rig mode, mode 0 does nothing at all.
                if (oldMode != null && newMode != null) {
                    QsoQueueManager qslMgr = (QsoQueueManager) owner.qsoLauncher;
                    // The time is read before the lock is taken and is then used for the sync.
                    long now = ((QsoCommitter) owner.controller).host.now();
                    synchronized (qslMgr) {
                        qslMgr.logEvent(DecodeAction.WORKED);
                        // Point every transmission that referenced the old record at the new one
                        for (RadioQso entry : qslMgr.entriesByKey.values()) {
                            ArrayList all = entry.transmissions;
                            for (int index = 0; index < all.size(); ++index) {
                                QsoSession2 tx = (QsoSession2) all.get(index);
                                QsoRecord2 logEntry = tx.logEntry;
                                if (logEntry != null && logEntry.sameAs(oldE)) {
                                    tx.logEntry = newE;
                                    // Repointed transmissions are no longer marked pending.
                                    tx.pending = false;
                                }
                            }
                        }
                        qslMgr.syncRemote(now);
                    }
                } else {
                    if (oldMode != null) {
                        ((QsoQueueManager) owner.qsoLauncher).clearTransmissionsFor(oldE, ((QsoCommitter) owner.controller).host.now());
                    }
                }
                return;
            }
            default: {
                RadioDeviceController owner = this.owner;
                QsoRecord2 oldEntry = this.first;
                QsoRecord2 newEntry = this.second;
                ReceiveWindowHistory logMgr = (ReceiveWindowHistory) owner.usbManager;
                synchronized (logMgr) {
                    for (int i = 0; i < ((ArrayList) logMgr.store).size(); ++i) {
                        QsoRecord2 entry = (QsoRecord2) ((ArrayList) logMgr.store).get(i);
                        // A null stored entry or a null old record never matches, so a null old
                        // record leaves the store unchanged.
                        boolean sameKey = entry == null || oldEntry == null ? false : entry.dedupeKey().equals(oldEntry.dedupeKey());
                        if (sameKey) {
                            // A null replacement stops the search with no change.
                            if (newEntry == null) {
                                break;
                            }
                            // Swap the stored record in place and keep the key index in step
                            String oldKey = ((QsoRecord2) ((ArrayList) logMgr.store).get(i)).dedupeKey();
                            String newKey = newEntry.dedupeKey();
                            // For example, old key A and new key B already in the index stop the
                            // update, so no key appears twice. When the new key equals the old
                            // one, the index check is skipped and the swap goes ahead.
                            if (!oldKey.equals(newKey) && ((LinkedHashSet) logMgr.index).contains(newKey)) {
                                break;
                            }
                            ((ArrayList) logMgr.store).set(i, newEntry);
                            ((LinkedHashSet) logMgr.index).remove(oldKey);
                            ((LinkedHashSet) logMgr.index).add(newKey);
                            // The version rises once per successful replacement.
                            ++logMgr.version;
                            // Only the first matching entry is replaced.
                            break;
                        }
                    }
                }
                return;
            }
        }
    }
}
