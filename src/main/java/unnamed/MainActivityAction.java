/*
 * Runs one of several small main-activity UI actions, chosen by an integer code fixed at
 * construction, so that one Runnable type serves many posted tasks. Every branch casts
 * host.primary to MainActivity and reaches a panel or controller through its views holder, its QSO
 * action panel or its controllers. If host does not wrap a MainActivity, run throws
 * ClassCastException.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class MainActivityAction implements Runnable {

    public final int action;
    public final AppSupport host;

    public MainActivityAction(AppSupport host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                WorkspaceController manager = ((MainActivity) this.host.primary).views.mapLayer;
                // Switches to the logbook page with a no-op completion callback, so nothing extra
                // runs after the switch.
                manager.switchWorkspace(PageType.LOGBOOK, 2, new NoOpRunnable());
                break;
            }
            case 1: {
                ActivationSetListPanel auditPanel = ((MainActivity) this.host.primary).views.activationSet;
                auditPanel.select(null);
                break;
            }
            case 2: {
                ExpensiveResourceInvalidator panel = ((MainActivity) this.host.primary).views.hintsPanel;
                panel.invalidate();
                break;
            }
            case 3: {
                StationSetupPanel panel2 = ((MainActivity) this.host.primary).views.mapController;
                // This case only touches fields and calls no method: it advances the panel's save
                // sequence by one and drops its stored last values.
                panel2.saveSequence = panel2.saveSequence + 1;
                panel2.lastValues = null;
                break;
            }
            case 4: {
                LogbookView labelRenderer = ((MainActivity) this.host.primary).views.gridLabels;
                labelRenderer.invalidate();
                break;
            }
            case 5: {
                // The activity's QSO action panel must exist here.
                QsoActionPanel panel3 = ((MainActivity) this.host.primary).qsoActionPanel;
                panel3.dispose();
                break;
            }
            case 6: {
                MainViewHolder holder = ((MainActivity) this.host.primary).views;
                // host.secondary must be a DiagnosticMenu. The finally clears the holder's open
                // menu (tunerPanel) even when close throws.
                try {
                    ((DiagnosticMenu) this.host.secondary).close();
                    break;
                } finally {
                    holder.tunerPanel = null;
                }
            }
            case 7: {
                DecodeQueue pickerSet = ((MainActivity) this.host.primary).views.pickerSet;
                pickerSet.refreshLayout();
                break;
            }
            case 8: {
                // Codes 8 and 9 run the same spots panel update.
                SpotsController m = ((MainActivity) this.host.primary).views.meterModel;
                m.updateSpotsPanel();
                break;
            }
            case 9: {
                SpotsController m2 = ((MainActivity) this.host.primary).views.meterModel;
                m2.updateSpotsPanel();
                break;
            }

            // Any code outside 0 to 9, negatives included, lands here; the QSO recorder is synced
            // before the operating view is refreshed.
            default: {
                MainActivityBridge activity = ((ActivityBinding) ((MainActivity) this.host.primary).controllers.ui).bridge;
                activity.activity.qsoRecorder.syncState();
                activity.refreshOperatingView();
                break;
            }
        }
    }
}
