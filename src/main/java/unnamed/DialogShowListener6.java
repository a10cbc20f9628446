/*
 * Configures an AlertDialog at the moment it is shown, using one of ten branches picked by the
 * action code given at construction. The target and payload are cast to the types each branch
 * expects, so a caller has to pair each code with matching objects or onShow throws
 * ClassCastException. Most branches register the dialog with a host object, style its buttons and
 * attach click listeners. These calls belong here and not at construction because AlertDialog only
 * creates its buttons when the dialog is first shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

public final class DialogShowListener6
        implements DialogInterface.OnShowListener {
    /**
     * Selects the branch in onShow: codes 0 to 8 each have a case, and any other value reaches the
     * default branch.
     */
    public final int action;
    public final Object target;
    public final AlertDialog dialog;
    public final Object payload;

    /**
     * The parameter order differs from the field order, with the action code last.
     */
    public DialogShowListener6(
            Object target, AlertDialog dialog, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface hidden) {
        switch (action) {
            case 0: {
            AppLogger clockHost = (AppLogger) target;
            ReadinessReport check = (ReadinessReport) payload;
            clockHost.binding.register(dialog);
            AlertDialog d = dialog;
            // The positive button is enabled only while the report holds at least one error. A
            // report with zero errors leaves it disabled.
            d.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(check.errors.size() > 0);
            d.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new ActionClickListener(clockHost, dialog, check, 1));
            break;
            }
            case 1: {
            ClockAuthorityPanel clockPanel = (ClockAuthorityPanel) target;
            AppSupport support = (AppSupport) payload;
            final MainActivity activity = clockPanel.dimens.activity;
            ((RuntimeServiceHub) activity.services.appServices).showDialog(dialog);
            support.styleDialogButtons(dialog, 760);
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // A dialog built without a positive button gives null here, so the styling is skipped.
            if (positive != null) {
                ((MainPanelController) activity.services.panelController).styleButton(positive, 1);
            }
            Clock.stabilize(dialog);
            break;
            }
            case 2: {
            DialogHandle handle = (DialogHandle) target;
            DecoderSettingsView settings = (DecoderSettingsView) payload;
            handle.launcher.styleDialogButtons(dialog, 760);
            // This branch has no null checks, so the dialog must have both a neutral and a
            // positive button.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new ActionClickListener6(3, handle, settings));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new ActionClickListener(handle, dialog, settings, 3));
            break;
            }
            case 3: {
            DialogManager manager = (DialogManager) target;
            Runnable onShown = (Runnable) payload;
            // Styling and the callback run only while the host is present, the dialog is still
            // showing and the manager still holds a dismiss callback for it. Otherwise this branch
            // does nothing, and onShown may be null.
            if (!manager.isHostGone() && dialog.isShowing() && manager.dismissCallbacks.containsKey(dialog)) {
                manager.styleDialog(dialog);
                if (onShown != null) {
                    onShown.run();
                }
            }
            break;
            }
            case 4: {
            DecodeQueue queue = (DecodeQueue) target;
            AppSupport support = (AppSupport) payload;
            ((RadioPanelController) queue.controller).host.host.registerDialog(dialog);
            support.styleDialogButtons(dialog, 680);
            // Decoding is started and resumed only after the dialog has been registered and its
            // buttons styled.
            queue.startDecoding();
            queue.resumeDecoding();
            break;
            }
            case 5: {
            LogbookView logbook = (LogbookView) target;
            LinearLayout rootView = (LinearLayout) payload;
            // Nothing is attached once the logbook summary is closed or the dialog is no longer
            // showing.
            if (!((ScopedTasks) logbook.summary).isClosed() && dialog.isShowing()) {
                ((ActivityBinding) logbook.presenter).attachDialog(dialog);
                Window window = dialog.getWindow();
                if (window != null) {
                    // The window is made to fill the screen in both directions before
                    // CallsignFormatter.configure receives it along with the root view.
                    window.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    CallsignFormatter.configure(window, rootView);
                }
            }
            break;
            }
            case 6: {
            DiagnosticMenu menu = (DiagnosticMenu) target;
            StationPageUpdater pageUpdater = (StationPageUpdater) payload;
            menu.configureDialog(dialog);
            pageUpdater.run();
            break;
            }
            case 7: {
            OperatorPanel operatorPanel = (OperatorPanel) target;
            AppSupport support = (AppSupport) payload;
            // The controller is reached by casting operatorPanel.dimens to RuntimeServiceHub and
            // its target to ReceiveHostAdapter.
            final ReceiveHostAdapter controller = (ReceiveHostAdapter) ((RuntimeServiceHub) operatorPanel.dimens).target;
            ((RuntimeServiceHub) controller.activity.services.appServices).showDialog(dialog);
            support.styleDialogButtons(dialog, 760);
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                ((MainPanelController) controller.activity.services.panelController).styleButton(positive, 1);
            }
            break;
            }
            case 8: {
            Panel sweep = (Panel) target;
            AppSupport support = (AppSupport) payload;
            sweep.dependencies.styleDialog(dialog);
            support.styleDialogButtons(dialog, 900);
            Clock.stabilize(dialog);
            // The negative button is kept on the sweep panel as its start button and given a fixed
            // view id. Its clicks go to ClickDispatcher2 code 19, and the positive button's clicks
            // go to ActionClickListener6 code 17.
            sweep.startButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            sweep.startButton.setId(R.id.swr_sweep_action);
            sweep.startButton.setOnClickListener(
                    new ClickDispatcher2(19, sweep));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new ActionClickListener6(sweep, dialog, 17));
            sweep.refreshUi();
            // Posts the sweep panel's dismissListener to run 250 ms later.
            sweep.executor.postDelayed(sweep.dismissListener, 250L);
            break;
            }
            default: {
            // Reached by every action code outside 0 to 8.
            TransmitStopAlert alert = (TransmitStopAlert) target;
            TransmitStopInfo payloadValues = (TransmitStopInfo) payload;
            final ReceiveHostAdapter host = alert.host;
            final MainActivity activity = host.activity;
            // The rounded danger-coloured background is applied only when the dialog has a window.
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                int dangerTint = alert.alertTheme.dangerTint;
                int dangerStrong = alert.alertTheme.dangerStrong;
                int band = host.getRadioBand(8);
                // The screen's palette and density, as MainPanelController styles its own widgets.
                window.setBackgroundDrawable(
                        new ThemedWidgetStyler(activity.views.colorPalette,
                                activity.getResources().getDisplayMetrics().density)
                                .roundedBackground(dangerTint, dangerStrong, band));
            }
            Button dismiss = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Styling and the click handler, code 18 with the stop info, are attached only when a
            // positive button exists.
            if (dismiss != null) {
                ((MainPanelController) activity.services.panelController).styleButton(
                        dismiss,
                        3);
                dismiss.setOnClickListener(
                        new ActionClickListener(alert, dialog, payloadValues, 18));
            }
            break;
            }
        }
    }
}
