package unnamed;

import java.util.ArrayList;

/**
 * One follow-up step of a saved QSO edit, run by RadioDeviceController.runSafely on the QSO
 * mutation form (qsoController the queue, qsoLauncher the stored-QSO history). Kind 0 moves the
 * logged record in the queue from the old call's station to the new call's; kind 1 replaces the
 * old record (same dedupe key) by the edited one in the stored history and re-indexes it.
 */
public final class SignalRunner implements Runnable {
    public final RadioDeviceController controller;
    public final QsoRecord2 original;
    public final QsoRecord2 edited;
    public final int kind;

    public SignalRunner(RadioDeviceController controller, QsoRecord2 original, QsoRecord2 edited, int kind) {
        this.controller = controller;
        this.original = original;
        this.edited = edited;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                QsoQueueManager manager = (QsoQueueManager) controller.qsoController;
                String oldKey = original.dedupeKey();
                synchronized (manager) {
                    RadioQso oldEntry = manager.findEntryByCall(original.callsign);
                    if (oldEntry != null) {
                        ArrayList<Object> logged = oldEntry.pendingMessages;
                        logged.removeIf(record -> record instanceof QsoRecord2
                                && ((QsoRecord2) record).dedupeKey().equals(oldKey));
                    }
                    RadioQso newEntry = manager.findEntryByCall(edited.callsign);
                    if (newEntry != null) {
                        QsoQueueManager.addUniqueRecord(newEntry, edited);
                    }
                    ++manager.revision;
                }
                return;
            }
            case 1: {
                ReceiveWindowHistory history = (ReceiveWindowHistory) controller.qsoLauncher;
                String oldKey = original.dedupeKey();
                synchronized (history) {
                    ArrayList<QsoRecord2> stored = (ArrayList<QsoRecord2>) history.store;
                    for (int i = 0; i < stored.size(); i++) {
                        QsoRecord2 record = stored.get(i);
                        if (record != null && record.dedupeKey().equals(oldKey)) {
                            stored.set(i, edited);
                        }
                    }
                    history.refreshIndex();
                }
                return;
            }
            default:
                throw new IllegalStateException("Unknown QSO edit step " + kind);
        }
    }
}
