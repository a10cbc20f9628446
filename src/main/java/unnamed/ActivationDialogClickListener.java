/*
 * Handles the two buttons of the activation dialogs, and the mode field picks which one. Mode 0
 * starts ending the current activation. It checks that no QSO or transmission is running, builds a
 * summary, and shows a final confirmation dialog whose positive button closes the bound dialogs.
 * Any other mode reads the default location supplier. If that gives a fix, it dismisses the first
 * bound dialog and passes the fix to the location handler. The dialogs array is held rather than
 * copied, so its first slot is read at click time and may be filled after this listener is built.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.belleto.app.R;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Only mode 0 has its own branch; every other mode value goes to the location branch.
 */
public final class ActivationDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final ActivationDialogController host;
    public final AlertDialog[] dialogs;

    public ActivationDialogClickListener(ActivationDialogController host, AlertDialog[] dialogs, int mode) {
        this.mode = mode;
        this.host = host;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {

        switch (mode) {
            case 0 -> {
                ActivationDialogController controller = host;
                AlertDialog[] boundDialogs = dialogs;
                AppSupport sessionAlt = controller.sessionAlt;
                // The close action wraps the same shared dialog array, so the confirmation's
                // positive button can close whatever dialogs are in it when pressed.
                DispatchRunnable4 closeDialogs = new DispatchRunnable4(4, boundDialogs);
                AppSupport cast = ((MainActivityBridge)sessionAlt.primary).activity.activationEndFlow;
                MainActivityBridge hostCast = (MainActivityBridge)cast.secondary;

                Activation activation = ((ActivityBinding) hostCast.activity.components.activations).currentActivation();
                // When no activation is active, the click does nothing and no dialog appears.
                if (activation.isActive()) {
                    String blocked = null;
                    // A QSO in progress or a busy transmit host blocks ending; the user sees the
                    // message and nothing else changes.
                    if (hostCast.activity.qsoSession.isInProgress()
                            || ((TxAudioHost) hostCast.activity.components.txHost).isBusy()) {
                        blocked = "Finish or end the current QSO before ending the activation.";
                    }
                    if (blocked != null) {
                        ((ActivityBinding) hostCast.activity.components.binding).showMessage(blocked);
                        return;
                    }
                    ActivityProgress starKey = ((ActivityBinding) hostCast.activity.components.activations).currentProgress();
                    var spots = ((SpotQueue) hostCast.activity.spotUploads.queue).snapshot();
                    // Only queued spots matching this activation's id count, so spots left by
                    // other activations add no warning.
                    int pendingSpotCount = AlignmentWindow.pendingFor(spots, activation.id).size();
                    Activity activity = (Activity) cast.primary;
                    // For example, a title "K-0001" with 5 contacts that has qualified and has no
                    // pending spots gives "K-0001 · 5 logged QSOs", then the progress line, then
                    // the final note. An unqualified activation adds the warning line, and 2
                    // pending spots add the formatted pending warning.
                    String message = activation.title + " \u00b7 "
                            + ((ActivityBinding) hostCast.activity.components.activations).activationContacts(activation).size()
                            + " logged QSOs\n"
                            + starKey.describe(((ActivityBinding) hostCast.activity.components.activations).progressInput())
                            + (starKey.isQualified() ? "" : "\nWarning: this activation has not qualified yet.")
                            + (pendingSpotCount == 0
                                    ? ""
                                    : "\n" + activity.getString(
                                            R.string.activation_end_pending_warning,
                                            Integer.valueOf(pendingSpotCount)
                                    ))
                            + "\n\nEnding is final. Starting again creates a new activation log.";
                    // An unknown program key makes findByKey return null, and the dialog then uses
                    // the generic name "Activation".
                    ActivityMode def = ActivationPrograms.findByKey(activation.program);
                    String activationName = def == null ? "Activation" : def.displayName;
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.activation_end_title, activationName))
                            .setMessage(message)
                            .setPositiveButton(
                                    activity.getString(R.string.end_activation, activationName),
                                    new DialogClickListener2(3, cast, closeDialogs)
                            )
                            .setNegativeButton(R.string.action_cancel, null)
                            .create();
                    // The show listener is set before show() so it is in place when the dialog
                    // first appears.
                    DialogShowListener4 styler = new DialogShowListener4(cast, dialog, 1);
                    dialog.setOnShowListener(styler);
                    dialog.show();
                }
            }
            default -> {
                ActivationDialogController controller = host;
                AlertDialog[] boundDialogs = dialogs;
                LatLon fix = (LatLon) ((Supplier) controller.defaultLocationProvider).get();
                // Without a fix, a long toast appears and the dialog stays open so the user can
                // try again.
                if (fix == null) {
                    Toast.makeText(controller.activity, R.string.activation_location_gnss_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    // The slot may still be null if no dialog was stored, so dismissal is skipped
                    // then. The dialog closes before the handler gets the fix.
                    Dialog dismissDialog = boundDialogs[0];
                    if (dismissDialog != null) dismissDialog.dismiss();
                    ((Consumer) controller.locationHandler).accept(fix);
                }
            }


        }
    }
}
