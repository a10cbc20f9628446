/*
 * Tracks work tied to one owner and tears it all down on close, in one of two modes fixed by the
 * constructor. In mode 0, submit hands tasks to a SwitchedCallback and keeps a holder for each, so
 * close can cancel their futures with interruption. In mode 1, showTracked shows dialogs for an
 * activity and remembers each one with its pair of runnables, so close can run the first runnable
 * and dismiss every dialog still tracked. Once closed, no new task is accepted, and a dialog
 * offered later only has its dismiss runnable run. Failures during dialog cleanup go to logFailure
 * instead of propagating.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.FutureTask;

// Mode 0 tracks background tasks; mode 1 tracks the dialogs shown for an activity.
public final class ScopedTasks implements AutoCloseable {
    /**
     * In mode 0, the set of holders for submitted tasks; in mode 1, the owning activity.
     */
    public final Object target;
    public final Object logger;
    public final int mode;
    /**
     * In mode 0, the task submitter; in mode 1, dialogs in show order mapped to their runnables.
     */
    public final Object store;
    public boolean closed;

    public ScopedTasks(SwitchedCallback submitTask, ErrorLogger errorLogger) {
        this.mode = 0;
        this.target = new LinkedHashSet<RadioSessionHolder>();
        this.store = submitTask;
        this.logger = errorLogger;
    }

    public ScopedTasks(Activity activity, ConsumerAdapter2 logger) {
        this.mode = 1;
        this.store = new LinkedHashMap<AlertDialog, RunnablePair>();
        this.target = activity;
        this.logger = logger;
    }

    public boolean submit(Runnable task, String name) {
        synchronized (this) {
            RadioSessionHolder running;
            if (this.closed || task == null) {
                return false;
            }
            // A null or blank name, such as '  ', falls back to the default thread name.
            String safeName = ((name == null) || name.trim().isEmpty()) ? "belleto-background" : name;
            LinkedHashSet<RadioSessionHolder> sessions = (LinkedHashSet<RadioSessionHolder>)this.target;
            // The holder is added before submitting and receives its future afterwards, all under
            // the lock, so close, which snapshots the set under the same lock, cannot see it half
            // set up.
            running = new RadioSessionHolder();
            sessions.add(running);
            SwitchedCallback submitTask = (SwitchedCallback)this.store;
            TaskRunnable3 tracked = new TaskRunnable3(this, task, running, 10);
            ErrorLogger errorLogger = (ErrorLogger)this.logger;
            running.session = submitTask.submitTask(safeName, tracked, new TaskRunner2(15, errorLogger));
            // A null future means the submitter refused the task, so the holder is removed and
            // does not keep isActive true.
            if (running.session != null) {
                return true;
            }
            ((LinkedHashSet<RadioSessionHolder>)this.target).remove(running);
        }
        return false;
    }

    public boolean showTracked(AlertDialog dialog, Runnable dismiss, Runnable cleanup) {
        LinkedHashMap<AlertDialog, RunnablePair> dialogs = (LinkedHashMap<AlertDialog, RunnablePair>)this.store;
        // Once this object is closed, or its activity is finishing or destroyed, the dialog is not
        // shown; only its dismiss runnable runs, and a failure in that runnable is logged.
        if (this.isClosed()) {
            try {
                dismiss.run();
                return false;
            } catch (RuntimeException | LinkageError exception) {
                this.logFailure("cleanup", exception);
                return false;
            }
        }
        // Entries keep insertion order, and close relies on that order to handle the newest dialog
        // first.
        dialogs.put(dialog, new RunnablePair(dismiss, cleanup));
        dialog.setOnDismissListener(new DismissListener3(9, this, dialog));
        try {
            dialog.show();
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // A failed show is undone step by step: the entry's first runnable runs and the dialog
            // is dismissed, each step guarded on its own so one failing does not skip the other,
            // and the original failure is logged last.
            RunnablePair pair2 = (RunnablePair)dialogs.remove(dialog);
            if ((pair2 != null)) {
                Runnable pair = pair2.first;
                try {
                    pair.run();
                } catch (RuntimeException | LinkageError cleanupFailure) {
                    this.logFailure("cleanup", cleanupFailure);
                }
            }
            try {
                dialog.dismiss();
            } catch (RuntimeException | LinkageError dismissFailure) {
                this.logFailure("cleanup", dismissFailure);
            }
            this.logFailure("cleanup", exception);
            return false;
        }
    }

    public boolean showDialog(AlertDialog dialog) {
        return showTracked(dialog, new NoOpRunnable(), new NoOpRunnable());
    }

    public boolean isClosed() {
        Activity activity = (Activity)this.target;
        // Casts target to Activity, which holds only in mode 1; in mode 0 target is the task set
        // and this cast would throw.
        return this.closed || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * True while something is still tracked: a submitted task that has not finished (mode 0) or a
     * shown dialog that has not been dismissed (mode 1).
     */
    public boolean isActive() {
        synchronized (this) {
            if (this.closed) {
                return false;
            }
            if (this.mode == 0) {
                return !((LinkedHashSet<RadioSessionHolder>) this.target).isEmpty();
            }
            return !((LinkedHashMap<AlertDialog, RunnablePair>) this.store).isEmpty();
        }
    }

    @Override
    public final void close() {
        switch (this.mode) {
            case 0 -> {
                AbstractCollection<RadioSessionHolder> active;
                // The set is copied and cleared under the lock, and futures are cancelled only
                // after the lock is released.
                synchronized (this) {
                    if (this.closed) {
                        return;
                    }
                    this.closed = true;
                    active = new LinkedHashSet<>((LinkedHashSet<RadioSessionHolder>) this.target);
                    ((LinkedHashSet<RadioSessionHolder>) this.target).clear();
                }
                for (RadioSessionHolder session : active) {
                    FutureTask<?> future = session.session;
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
            case 1 -> {
                LinkedHashMap<AlertDialog, RunnablePair> dialogs = (LinkedHashMap<AlertDialog, RunnablePair>) this.store;
                // Unlike mode 0, this branch takes no lock; a second close returns here without
                // doing anything.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                ArrayList<AlertDialog> snapshot = new ArrayList<>(dialogs.keySet());
                // Walks a copy of the keys from last to first, so the most recently shown dialog
                // is handled first and removals from the map do not disturb the loop.
                for (int index = snapshot.size() - 1; index >= 0; index--) {
                    AlertDialog dialog = snapshot.get(index);
                    // A key whose entry is already gone has no runnable run, but its dialog is
                    // still dismissed.
                    RunnablePair pair = dialogs.remove(dialog);
                    if (pair != null) {
                        try {
                            pair.first.run();
                        } catch (RuntimeException | LinkageError exception) {
                            this.logFailure("cleanup", exception);
                        }
                    }
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException | LinkageError exception) {
                        this.logFailure("cleanup", exception);
                    }
                }
            }
        }
    }

    /**
     * Logs only the exception's simple class name, such as 'Logbook dialog cleanup failed:
     * IllegalStateException'; a failing logger is ignored so this method never throws.
     */
    public void logFailure(String action, Throwable exception) {
        try {
            ((ConsumerAdapter2)this.logger).accept("Logbook dialog " + action + " failed: " + exception.getClass().getSimpleName());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
