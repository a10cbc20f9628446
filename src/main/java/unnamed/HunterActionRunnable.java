/*
 * Runs one of three hunter actions on the UI side, picked by the action code given at
 * construction. Each path reaches the MainActivityBridge through owner.host.bridge and the
 * operating screen's RuntimeServiceHub through the activity's controllers. Action 0 shows the
 * running hunter's current call and queue, or the QSO queue dialog when no session runs. Action 1
 * asks for confirmation before starting the hunter at the saved automation level, and any other
 * code skips the current station. Both dialogs are built with AlertDialog.Builder and shown
 * through the activity's DialogManager.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.List;

public final class HunterActionRunnable implements Runnable {

    /**
     * 0 shows the hunter status and 1 shows the start confirmation. Every other value, including
     * negative ones, skips the current station.
     */
    public final int action;

    /**
     * Only owner.host.bridge is read; it leads to the activity, its services and the hunter
     * session.
     */
    public final CqTransmitBridge owner;

    public HunterActionRunnable(
        final CqTransmitBridge runtimeServiceHub,
        final int parameter) {

        action = parameter;
        owner = runtimeServiceHub;
    }

    @Override
    public final void run() {

        // Every branch reaches the bridge through owner.host and the runtime hub through the
        // activity's controllers.
        switch (action) {
            case 0:
            {
                final MainActivityBridge mainActivityBridge = owner.host.bridge;
                // The runtime hub of the operating screen, whose target is the same bridge.
                final RuntimeServiceHub runtimeServiceHub =
                        (RuntimeServiceHub) mainActivityBridge.activity.controllers.runtimeHub;

                final Hunter spotSession = mainActivityBridge.hunterSession();

                // With no session or a stopped one, the QSO queue is shown instead (by this hub,
                // whose target is the bridge).
                if (spotSession == null || !spotSession.running) {

                    runtimeServiceHub.showQsoQueueDialog();
                    return;
                }

                final MainActivity runtimeActivity = mainActivityBridge.activity;
                final DialogManager dialogManager = runtimeActivity.services.dialogManager;
                // The values returned for 16 and 12 become the text view's horizontal and vertical
                // padding.
                final int horizontalPadding = mainActivityBridge.getRigLevel(
                    16);

                final int verticalPadding = mainActivityBridge.getRigLevel(
                    12);

                final String localDxcall = spotSession.currentCall;
                final List<String> queuedStations = spotSession.getQueuedCalls();

                // The neutral QSO queue button is wired to this listener, which holds a
                // HunterStartTask for the same hub with code 0.
                final DialogClickListener onResume = new DialogClickListener(
                    8,
                    new HunterStartTask(runtimeServiceHub, 0));

                final TextView contentView = new TextView(runtimeActivity);

                final StringBuilder message = new StringBuilder();

                // A null or empty current call shows the waiting line. With current call C and
                // queue [A, B], the text reads "Working C", a blank line, "Next stations to
                // call:", then "1. A" and "2. B".
                if (localDxcall == null || localDxcall.isEmpty()) {
                    message.append("Waiting for a station calling CQ");
                } else {
                    message.append("Working ").append(localDxcall);
                }

                if (queuedStations == null || queuedStations.isEmpty()) {
                    message.append("\n\nQueue is empty.");
                } else {
                    message.append("\n\nNext stations to call:");

                    // Positions are shown 1-based, so queue index 0 appears as "1.".
                    for (int i = 0; i < queuedStations.size(); i++) {
                        message.append("\n").append(i + 1).append(". ").append(
                            queuedStations.get(i));
                    }
                }

                contentView.setText(message.toString());
                contentView.setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding);

                // The close button has no listener, so pressing it only dismisses the dialog.
                final AlertDialog dialog = new AlertDialog.Builder(runtimeActivity)
                        .setTitle(R.string.hunter_title)
                        .setView(contentView)
                        .setNeutralButton(R.string.qso_queue, onResume)
                        .setPositiveButton(R.string.action_close, null)
                        .create();

                dialogManager.showDialog(dialog, null, null);
                return;
            }

            case 1:
            {
                final MainActivityBridge mainActivityBridge = owner.host.bridge;
                // The runtime hub of the operating screen, whose target is the same bridge.
                final RuntimeServiceHub runtimeServiceHub =
                        (RuntimeServiceHub) mainActivityBridge.activity.controllers.runtimeHub;

                final MainActivity runtimeActivity = mainActivityBridge.activity;
                final DialogManager dialogManager = runtimeActivity.services.dialogManager;
                // The names array is indexed by the level's ordinal, so automation_names must list
                // its entries in OperatingMode declaration order and hold at least one per constant.
                final OperatingMode assistLevel = runtimeActivity.settings.loadAutomationLevel();

                final String[] assistNames =
                        runtimeActivity.getResources().getStringArray(
                            R.array.automation_names);

                final String scopeText;

                // Only OperatingMode.FULL selects the continuous scope text; every other level
                // gets the single scope string.
                if (assistLevel == OperatingMode.FULL) {
                    scopeText = runtimeActivity.getString(
                        R.string.hunter_continuous_scope);

                } else {
                    scopeText = runtimeActivity.getString(
                        R.string.hunter_single_scope);

                }

                // The start button runs this listener, which holds a HunterStartTask for the same
                // hub with code 1. Cancel has no listener and just closes the dialog.
                final DialogClickListener onResume = new DialogClickListener(
                    5,
                    new HunterStartTask(runtimeServiceHub, 1));

                // The format string receives the level's display name first and the scope text
                // second.
                final String message = runtimeActivity.getString(
                    R.string.hunter_confirm_message,
                    assistNames[assistLevel.ordinal()],
                    scopeText);

                final AlertDialog dialog = new AlertDialog.Builder(runtimeActivity)
                        .setTitle(R.string.hunter_confirm_title)
                        .setMessage(message)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.hunter_start, onResume)
                        .create();

                dialogManager.showDialog(dialog, null, null);
                return;
            }

            default:
            {
                final MainActivityBridge mainActivityBridge = owner.host.bridge;
                // The runtime hub of the operating screen, whose target is the same bridge.
                final RuntimeServiceHub runtimeServiceHub =
                        (RuntimeServiceHub) mainActivityBridge.activity.controllers.runtimeHub;

                // Unlike action 0, this path does not test for a null session, so it requires
                // hunterSession() to return one.
                final Hunter spotSession = mainActivityBridge.hunterSession();

                final RadioDeviceController radioDeviceController = spotSession.host;

                // On every path below, including when there is nothing to skip, the TX window is
                // refreshed afterwards.
                if (!spotSession.running || spotSession.currentCall.isEmpty()) {
                    // Reached when the session is stopped or has an empty current call. The
                    // running test comes first, so currentCall is only read for a running session.
                    radioDeviceController.notifyStatus(
                        "Hunter has no current station to skip.");

                } else {
                    // pendingResume is set, the skipped call is recorded in attemptedCalls and
                    // currentCall is cleared, all before cancellation is requested. These fields
                    // therefore already reflect the skip when requestCancel and resumeIfReady run.
                    final String skippedCall = spotSession.currentCall;
                    spotSession.attemptedCalls.add(skippedCall);
                    spotSession.pendingResume = true;
                    spotSession.currentCall = "";

                    // A false result from requestCancel stops the session with reason code 7 and
                    // the given message. Only a true result reports the skip and calls
                    // resumeIfReady.
                    if (!spotSession.requestCancel(true, true)) {
                        spotSession.stopWithReason(
                            7,
                            "Hunter stopped because cancellation could not be confirmed.");

                    } else {
                        radioDeviceController.notifyStatus(
                            "Hunter skipped " + skippedCall + ".");

                        spotSession.resumeIfReady();
                    }
                }

                // The TX window is refreshed through the hunter's clock host; the operating
                // screen's hub keeps no collaborator.
                ((ClockHost) radioDeviceController.audioManager).refreshTxWindow();
            }
        }
    }
}
