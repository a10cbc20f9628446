/*
 * Runs one of several main-screen operations, chosen by an integer code fixed at construction. The
 * operations are page and panel switches in the workspace, opening radio setup, band and mode
 * pickers built as single-choice dialogs, a status bar refresh, and re-enabling transmit. Both
 * fields are final, so an instance performs the same operation every time run() is called. Each
 * case reaches its target through the chain of panels, bridge and activity objects held by
 * MainScreenActions.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ActionRunnable3 implements Runnable {

    /**
     * Selects the branch in run(). Codes 0 to 8 have their own case, and every other value,
     * including negatives, opens the logbook page.
     */
    public final int action;
    public final MainScreenActions actions;

    public ActionRunnable3(final MainScreenActions actions, final int action) {
        this.action = action;
        this.actions = actions;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
            // The workspace controller is the navigator; before its pages exist it tells the
            // user the workspace is unavailable itself.
            final WorkspaceController workspace = ((ActivityBinding) this.actions.screen.panels.binding)
                    .bridge.activity.workspace;
            // When the workspace controller is null, this case does nothing.
            if (workspace != null) {
                workspace.switchTo(PageType.SPOTS);
            }
            break;
        }
        case 1:
            ((MainPanelController) this.actions.screen.panels.mainPanel).openRadioSetup();
            break;
        case 2: {
            final MainPanelController main = (MainPanelController) this.actions.screen.panels.mainPanel;
            final ActivityLog log = main.host.activity.bandLog;
            final List<Band> bands;
            // The entries are copied under the log's monitor, so the dialog and its click listener
            // work on a snapshot rather than the live list.
            synchronized (log) {
                bands = Collections.unmodifiableList(new ArrayList<>((ArrayList<Band>) log.entries));
            }
            final ArrayList<Band> usable = new ArrayList<>(bands);
            // With no logged bands the picker falls back to every Band constant, so the dialog
            // never opens with an empty list.
            if (usable.isEmpty()) {
                usable.addAll(Arrays.asList(Band.values()));
            }
            final String[] items = new String[usable.size()];
            final Band current = main.host.getBand();
            // Stays -1, so no row is preselected, when the current band is not in the list. For
            // example, usable [A, B, C] with current B gives 1.
            int checked = -1;
            for (int index = 0; index < usable.size(); index++) {
                items[index] = usable.get(index).label;
                if (usable.get(index) == current) {
                    checked = index;
                }
            }
            final AlertDialog dialog = new AlertDialog.Builder(
                    main.host.activity).setTitle(R.string.select_band_title)
                    .setSingleChoiceItems(items, checked, new DialogClickListener2(6, main, usable))
                    .setNegativeButton(R.string.action_cancel, null).create();
            dialog.setOnShowListener(new DialogSetupListener(main, dialog, 4));
            dialog.show();
            main.host.registerDialog(dialog);
            break;
        }
        case 3: {
            final MainPanelController main2 = (MainPanelController) this.actions.screen.panels.mainPanel;
            final MainActivityBridge host = main2.host;
            final Context context = host.activity;
            final FtMode current2 = host.getCurrentMode();
            final FtModeController modes = host.activity.modeController;
            // A missing mode controller counts as CW receive being off.
            final boolean cwSelected = modes != null && modes.cwReceiveActive;
            final EventConsumer2 select = new EventConsumer2(main2, 0);
            final RadioActionTask restart = new RadioActionTask(host, 0);
            final ModeListener receive = new ModeListener(host, 1);
            final FtMode[] modeValues = FtMode.values();
            // One extra slot at the end holds the CW receive entry. With three modes the array has
            // four items, and CW sits at index 3.
            final String[] modeItems = new String[modeValues.length + 1];
            for (int index2 = 0; index2 < modeValues.length; index2++) {
                modeItems[index2] = modeValues[index2].label;
            }
            modeItems[modeValues.length] = context
                    .getString(R.string.cw_receive_title);
            // Preselects the CW row when CW receive is active. Otherwise it preselects the current
            // mode's ordinal, which matches its row because the items follow FtMode.values()
            // order.
            final AlertDialog modeDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.select_mode_title)
                    .setSingleChoiceItems(modeItems, cwSelected ? modeValues.length
                            : current2.ordinal(),
                            new DialogAction(modeValues, restart, select, 4))
                    .setNegativeButton(R.string.action_cancel, null).create();
            modeDialog.setOnShowListener(new DialogSetupListener(receive, modeDialog, 5));
            modeDialog.show();
            receive.accept(modeDialog);
            break;
        }
        case 4:
            this.actions.screen.workspace.navigator.switchTo(PageType.ACTIVATION);
            break;
        case 5:
            this.actions.screen.workspace.navigator.showPanel(WorkspacePanel.TIME);
            break;
        case 6:
            this.actions.screen.workspace.navigator.showPanel(WorkspacePanel.GRID);
            break;
        case 7: {
            final MainActivityBridge host2 = ((ClockHost) this.actions.screen.panels.clockHost).bridge;
            host2.activity.statusBar.refresh();
            break;
        }
        case 8: {
            final ClockHost td = (ClockHost) this.actions.screen.panels.clockHost;
            final MainActivityBridge ma = td.bridge;
            final MainActivity activity = ma.activity;
            // The inhibit state is read before TX is enabled, so the log lines are written only
            // when an inhibit was active at the moment of the action.
            final boolean inhibited = activity.txController.safetyInhibit.isActive();
            activity.txController.setTxEnabled(true);
            if (inhibited) {
                ma.logMessage("Operator re-enabled TX for the prepared QSO.");
                ma.logInfoToFile(
                        "Automatic TX inhibit cleared: action=Send QSO");
            }
            // The clock host is refreshed whether or not an inhibit was cleared.
            td.refresh();
            break;
        }
        default:
            this.actions.screen.workspace.navigator.switchTo(PageType.LOGBOOK);
            break;
        }
    }
}
