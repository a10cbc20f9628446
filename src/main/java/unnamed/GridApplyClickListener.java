package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.Locale;

/**
 * Applies the grid typed by the user. The check box sets the wanted length. The grid counts as
 * from GPS when it matches the current GPS grid. If it is valid, it is saved and the panels are
 * refreshed; otherwise a toast explains why it was refused. When allowManual is false, only a grid
 * that matches GPS can be applied.
 */
public final class GridApplyClickListener
        implements View.OnClickListener {
    public final EditText gridInput;
    public final CheckBox gpsCheckBox;
    public final boolean allowManual;
    public final TextView sourceLabel;
    public final RuntimeServiceHub controller;

    public GridApplyClickListener(RuntimeServiceHub runtimeServiceHub, EditText editText, CheckBox checkBox, boolean bl, TextView textView) {
        this.controller = runtimeServiceHub;
        this.gridInput = editText;
        this.gpsCheckBox = checkBox;
        this.allowManual = bl;
        this.sourceLabel = textView;
    }

    @Override
    public final void onClick(View view) {
        RuntimeServiceHub controller = this.controller;
        MainPanelController mainPanelController = ((RadioPanelController) controller.collaborator).host;
        String input = this.gridInput.getText().toString();
        // Checked means 6 characters, unchecked means 4. n2 repeats the same choice.
        int n = this.gpsCheckBox.isChecked() ? 6 : 4;
        StationPanel stationPanel = (StationPanel) mainPanelController.host.activity.panels.stationPanel;
        ScreenCoordinator screen = stationPanel.screen;
        MainActivity activity = screen.activity;
        PanelSet panels = activity.panels;
        int n2 = n >= 6 ? 6 : 4;
        String grid = input == null ? "" : input.trim().toUpperCase(Locale.US);
        boolean bl = false;
        // Example: with 4 wanted, "FN31PR" becomes "FN31". With 6 wanted, "FN31" is not padded and
        // fails the length check below.
        if (n2 == 4 && grid.length() == 6) {
            grid = grid.substring(0, 4);
        }
        String gpsGrid = stationPanel.currentGrid(n2);
        // The grid counts as GPS-sourced only when it equals the current GPS grid.
        if (((MainPanelController) panels.owner).hasRadioLink() && grid.equals(gpsGrid)) {
            bl = true;
        }
        // Nothing is saved here, and the input and label stay unchanged.
        if (!bl && !this.allowManual) {
            Toast.makeText(activity, R.string.grid_manual_gps_only, Toast.LENGTH_LONG).show();
            return;
        }
        // The grid must be valid and exactly n2 long, so a 5-character entry always gets the
        // invalid toast, which names n2.
        if (ActivationUtils.isValidGridSquare(grid) && grid.length() == n2) {
            // The grid is saved before the log, grid field, status, header and panels are
            // refreshed.
            activity.stationStatusBinder.saveGridSettings(grid, n2, bl);
            activity.views.gridInput.setText(grid);
            stationPanel.resetGridState();
            stationPanel.appendLog(new StringBuilder(bl ? "GPS" : "Manual").append(" ").append(n2)
                    .append("-character grid applied: ").append(grid).toString());
            ((RuntimeServiceHub) panels.firstFeed).refreshGridField();
            stationPanel.showStatus(stationPanel.statusText());
            screen.refreshHeader();
            screen.refreshPanels();
            // The input box is reset to the grid in clockPrefs, not left with what was typed.
            this.gridInput.setText(mainPanelController.host.activity.clockHolder.service.clockPrefs.getGrid());
            // The source label says where the applied grid came from: GPS only when it matched GPS.
            String string = ((Activity) controller.target).getString(bl
                    ? R.string.grid_source_gps : R.string.grid_source_manual);
            this.sourceLabel.setText(string);
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.manual_grid_invalid, Integer.valueOf(n2)), Toast.LENGTH_LONG).show();
    }
}
