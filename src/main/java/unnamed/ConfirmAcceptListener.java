/*
 * Handles acceptance of a directed-CQ confirmation dialog. It rechecks that the operating state
 * still equals the one captured when the dialog opened, then announces the accepted target through
 * the activity's dispatcher. It next asks the activity's selector to choose the target as the
 * operator's pick, and refreshes the clock host if the coordinator now holds a prepared QSO.
 */
package unnamed;

import android.content.DialogInterface;

import app.belleto.app.MainActivity;

public final class ConfirmAcceptListener implements DialogInterface.OnClickListener {
    public final DecodeQueue host;
    public final OperatingState expectedState;
    public final CqMessage target;
    public final CallDirection context;
    public final boolean allowOverride;
    public final String reason;

    public ConfirmAcceptListener(DecodeQueue host, OperatingState expectedState, CqMessage target, CallDirection context, boolean allowOverride, String reason) {
        this.host = host;
        this.expectedState = expectedState;
        this.target = target;
        this.context = context;
        this.allowOverride = allowOverride;
        this.reason = reason;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DecodeQueue host = this.host;
        OperatingState current = host.currentState();
        ReceiveHostAdapter receiver = (ReceiveHostAdapter) host.receiver;
        MainActivity fragment = receiver.activity;
        TxCoordinator coordinator = (TxCoordinator) host.coordinator;
        // The state is compared at click time because it can change while the dialog is open; a
        // mismatch only shows a status message and selects nothing.
        if (!this.expectedState.equals(current)) {
            receiver.showStatus("Operating state changed while confirmation was open. Select the station again to respond.");
            return;
        }
        CqMessage target = this.target;
        String message = "CQ target directed-CQ confirmation accepted: call=" + target.callsign + " reason='" + this.reason + "'";
        ((ActivityBinding) fragment.services.dispatcher).announce(message);
        // The accepted target is selected as the operator's own choice; a refused selection ends here.
        if (!fragment.qsoSelector.selectByOperator(target, this.context, this.allowOverride)) {
            return;
        }
        // A null slot means no QSO is prepared, so the clock refresh is skipped.
        PreparedQso slot = coordinator.slot.getValue();
        if (slot != null) {
            ((ClockHost) fragment.services.clockHost).refresh();
        }
    }
}
