/*
 * Runnable with a kind code and up to six untyped slots, which run casts to the types that kind
 * expects. An instance built with an ActivityBinding takes the dispatcher path instead: kind 0
 * refreshes the status bar and bridge status, and other kinds call refresh. Otherwise, kind 0
 * looks up a location key and posts the result to the UI, and 1 saves Club Log credentials and
 * posts a check task. Kind 2 rebuilds a sorted QSO snapshot, 3 resets a press state, 4 formats a
 * UTC summary, 7 runs a wrapped task, and the remaining kinds deliver a QRZ lookup result.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.belleto.app.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Background and UI tasks selected by a kind code. */
public final class TaskRunnable implements java.lang.Runnable {
    public final int kind;
    /**
     * What each slot holds depends on kind, and each constructor fills the slots in its own order.
     * Slot names therefore say nothing about their contents.
     */
    public final Object context;
    public final Object output;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    /** Set only by the dispatcher shape; then run() follows kind 0 (status refresh) or dispatch. */
    public final ActivityBinding target;

    /**
     * Kind 4 shape. The four fields' text is read when run executes, not when the task is built.
     */
    public TaskRunnable(final LogbookView context,
                        final TextView output,
                        final EditText first,
                        final EditText second,
                        final EditText third,
                        final EditText fourth) {
        this.kind = 4;
        this.target = null;
        this.context = context;
        this.output = output;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override public void run() {
        // A non-null target selects the dispatcher path whatever the kind. That constructor leaves
        // every slot null.
        if (target != null) {
            runOnDispatcher();
            return;
        }
        switch (kind) {
            case 0: {
                final DecodeQueue controller = (DecodeQueue) context;
                final ActivationRecord record = (ActivationRecord) second;
                final TextView hintField = (TextView) output;
                final ProgramId mode = (ProgramId) third;
                final ArrayList sessions = (ArrayList) fourth;
                final EditText qrzButton = (EditText) first;
                final LocationIndex index = (LocationIndex) controller.locationProvider;
                final String key = record.key;
                ((MainActivityBridge) controller.session.primary).getClockMillis();
                // If the importer state is still not loaded after ensureLoaded, status 3 with an
                // empty list is reported and no lookup is attempted.
                index.ensureLoaded();
                SweepResult result;
                if (!((IndexState) index.importer.state).loaded) {
                    result = new SweepResult(3, Collections.EMPTY_LIST, "The cached location map is not ready");
                } else {
                    try {
                        // Status 1 carries the lookup result. A thrown RuntimeException or
                        // LinkageError becomes status 4 with a described message, so the UI
                        // dispatch below runs on every path.
                        result = new SweepResult(1, index.importer.lookup(key), "");
                    } catch (RuntimeException | LinkageError failure) {
                        result = new SweepResult(4, Collections.EMPTY_LIST,
                                LocationIndex.describeError(failure.getMessage()));
                    }
                }
                controller.scheduler.runOnUi(new DispatchRunnable(controller,
                        result, hintField, record, mode, sessions, qrzButton, 0));
                break;
            }
            case 1: {
                final ClubLogPanel panel = (ClubLogPanel) context;
                final String callsign = (String) second;
                final String password = (String) output;
                final Object confirmedCallsign = third;
                final Button startButton = (Button) fourth;
                final EditText pinField = (EditText) first;
                final ClockHost logger = panel.taskRunner;
                String error = null;
                try {
                    // The credentials are saved with the current time. On failure, only the
                    // message is kept for the UI and only the class name is logged. The check task
                    // is posted either way, with error null on success.
                    panel.clubLog.saveCredentials(Clock.nowMillis(), callsign, password);
                } catch (GeneralSecurityException | IOException | RuntimeException | LinkageError failure) {
                    error = failure.getMessage();
                    logger.log("CLUBLOG|event=ENABLE_FAILED|error="
                            + failure.getClass().getSimpleName());
                }
                logger.post(new CheckTask(panel, confirmedCallsign, startButton, error, pinField, 2));
                break;
            }
            case 2: {
                final LogbookView controller = (LogbookView) context;
                final ArrayList snapshot = (ArrayList) fourth;
                final int[] countOut = (int[]) second;
                final ArrayList groupOut = (ArrayList) output;
                final long[] durationOut = (long[]) third;
                final java.lang.Runnable[] utcRunnable = (java.lang.Runnable[]) first;
                final ActivityBinding store = (ActivityBinding) controller.presenter;
                final long generatedAt = Clock.now();
                // The caller's list is reused: it is cleared, refilled from the store and sorted
                // with EntryComparator kind 9. countOut then receives the size of what groupQsos
                // returns after filling groupOut.
                snapshot.clear();
                snapshot.addAll(store.snapshotQsos());
                snapshot.sort(new EntryComparator(9));
                countOut[0] = LogbookView.groupQsos(snapshot, groupOut, "").size();
                // The duration runs from before the clear to after grouping and is clamped at
                // zero. Example: readings of 1000 and 1042 give 42.
                durationOut[0] = Math.max(0L, Clock.now() - generatedAt);
                // The runnable in the array's first element runs on this same thread, after every
                // output has been filled.
                utcRunnable[0].run();
                break;
            }
            case 3: {
                final LogbookView controller = (LogbookView) context;
                final boolean[] pressed = (boolean[]) second;
                final SettingsStore activity = (SettingsStore) output;
                final FormDataSupplier stamp = (FormDataSupplier) third;
                final View view = (EditText) first;
                final Runnable[] runnable = (Runnable[]) fourth;
                // Clears the press flag, advances the start counter and marks the store inactive,
                // then cancels the runnable pending on the view.
                pressed[0] = false;
                activity.start++;
                activity.active = false;
                // Reference comparison: buttonPool is released only when it is the very object
                // this task was built with.
                if (controller.buttonPool == stamp) controller.buttonPool = null;
                view.removeCallbacks(runnable[0]);
                break;
            }
            case 7: {
                // A task handed to a worker: it runs the wrapped task on the worker's thread.
                ((java.lang.Runnable) context).run();
                break;
            }
            case 4: {
                final LogbookView monitor = (LogbookView) context;
                final TextView undoTarget = (TextView) output;
                final Object[] values = new Object[4];
                // Each field's text passes through orDash before being formatted into the manual
                // QSO UTC summary resource.
                values[0] = SelectorController.orDash(((EditText) first).getText().toString());
                values[1] = SelectorController.orDash(((EditText) second).getText().toString());
                values[2] = SelectorController.orDash(((EditText) third).getText().toString());
                values[3] = SelectorController.orDash(((EditText) fourth).getText().toString());
                undoTarget.setText(((Activity) monitor.host).getString(R.string.manual_qso_utc_summary, values));
                break;
            }
            default: {
                final QrzLogbookPanel controller = (QrzLogbookPanel) context;
                final QrzRecord station = (QrzRecord) second;
                final String callsign = (String) output;
                final List listeners = (List) third;
                final QrzRecord error = (QrzRecord) fourth;
                final Throwable throwable = (Throwable) first;
                final RuntimeServiceHub deps = (RuntimeServiceHub) controller.deps;
                // A non-null station marks success. The cache is updated, each listener gets a
                // LookupResultHandler, and the call is logged.
                if (station != null) {
                    try {
                        ((QsoQueueManager) controller.callsignCache).applyCallData(station, callsign);
                    } catch (RuntimeException | LinkageError failure) {
                        // A failing cache update must not reject the fresh lookup result.
                    }
                    PendingLookupIndex.forEachSafely(listeners, new LookupResultHandler(station, 3));
                    deps.logMessage("QRZ|event=STATION_LOOKUP_OK|call=" + callsign);
                } else {
                    // On failure, listeners get an ActionConsumer holding the error record and the
                    // throwable. The log names the throwable's class, or Unknown when it is null.
                    PendingLookupIndex.forEachSafely(listeners,
                            new ActionConsumer(18, error, throwable));
                    deps.logMessage("QRZ|event=STATION_LOOKUP_FAILED|call="
                            + callsign + "|error="
                            + (throwable == null ? "Unknown" : throwable.getClass().getSimpleName()));
                }
                break;
            }
        }
    }

    /**
     * Kind 2 shape. The arrays act as single-element out parameters that run fills.
     */
    public TaskRunnable(final LogbookView context,
                        final ArrayList fourth,
                        final int[] second,
                        final ArrayList output,
                        final long[] third,
                        final Runnable[] first) {
        this.kind = 2;
        this.target = null;
        this.context = context;
        this.fourth = fourth;
        this.second = second;
        this.output = output;
        this.third = third;
        this.first = first;
    }

    /**
     * Kind 3 shape. fourth holds the runnable to cancel, and first is the view it was posted on.
     */
    public TaskRunnable(final LogbookView context,
                        final boolean[] second,
                        final SettingsStore output,
                        final FormDataSupplier third,
                        final EditText first,
                        final Runnable[] fourth) {
        this.kind = 3;
        this.target = null;
        this.context = context;
        this.second = second;
        this.output = output;
        this.third = third;
        this.first = first;
        this.fourth = fourth;
    }

    /**
     * General shape used for kinds 0, 1 and the QRZ default. The argument order differs from the
     * slot order, so each value must match the cast run applies to its slot.
     */
    public TaskRunnable(final Object context,
                        final Object second,
                        final Object output,
                        final Object third,
                        final Object fourth,
                        final Object first,
                        final int kind) {
        this.kind = kind;
        this.target = null;
        this.context = context;
        this.second = second;
        this.output = output;
        this.third = third;
        this.fourth = fourth;
        this.first = first;
    }

    /**
     * Dispatcher shape. Every slot stays null, and run goes straight to runOnDispatcher.
     */
    public TaskRunnable(final ActivityBinding instance, final int kind) {
        this.kind = kind;
        this.target = instance;
        this.context = null;
        this.output = null;
        this.first = null;
        this.second = null;
        this.third = null;
        this.fourth = null;
    }

    /** Wraps a task for a worker (kind 7). */
    public TaskRunnable(final int kind, final java.lang.Runnable task) {
        this.kind = kind;
        this.target = null;
        this.context = task;
        this.output = null;
        this.first = null;
        this.second = null;
        this.third = null;
        this.fourth = null;
    }

    private void runOnDispatcher() {
        // The status dispatcher is the activity's shared binding: it holds the bridge, and its
        // dispatch hands the current state to the panels.
        ActivityBinding dispatcher = this.target;
        switch (kind) {
            case 0:
                // Kind 0 refreshes the activity's status bar first, then the bridge's own status.
                MainActivityBridge mainActivityBridge = dispatcher.bridge;
                mainActivityBridge.activity.statusBar.refresh();
                mainActivityBridge.refreshStatus();
                return;
            default:
                dispatcher.refresh();
                return;
        }
    }
}
