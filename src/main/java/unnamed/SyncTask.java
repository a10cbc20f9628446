/*
 * Observes a set of tables under one of three sync names and, when they change, runs its task only
 * if the shared enabled flag is set at that moment. The constructor chosen fixes both the name and
 * the kind, and applyFlags uses the kind to pick the task's type.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncTask
extends RoomTableObserver {
    public final AtomicBoolean enabled;
    public final Runnable task;
    public final int kind;

    public SyncTask(String[] tables, AtomicBoolean enabled, LiveStatusRunnable task) {
        super("clublog_sync", tables);
        this.enabled = enabled;
        this.task = task;
        this.kind = 0;
    }

    public SyncTask(String[] tables, AtomicBoolean enabled, LiveStatusTask task) {
        super("lotw_sync", tables);
        this.enabled = enabled;
        this.task = task;
        this.kind = 1;
    }

    public SyncTask(String[] tables, AtomicBoolean enabled, QrzLiveStatusTask task) {
        super("qrz_logbook_sync", tables);
        this.enabled = enabled;
        this.task = task;
        this.kind = 2;
    }

    @Override
    public final void applyFlags(Set set) {
        AtomicBoolean flag = this.enabled;
        // Kind 0 leaves the switch and reaches the check below, kind 1 runs a LiveStatusTask, and
        // any other kind, which the constructors only set to 2, runs a QrzLiveStatusTask.
        switch (this.kind) {
            default: {
                if (flag.get()) {
                    ((QrzLiveStatusTask)((Object)this.task)).run();
                }
                return;
            }
            case 1: {
                if (flag.get()) {
                    ((LiveStatusTask)((Object)this.task)).run();
                }
                return;
            }
            case 0: 
        }
        if (flag.get()) {
            ((LiveStatusRunnable)((Object)this.task)).run();
        }
    }
}
