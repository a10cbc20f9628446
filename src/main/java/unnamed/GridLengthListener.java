package unnamed;

import android.widget.CompoundButton;
import android.widget.EditText;

import app.belleto.app.R;

/**
 * Follows the six-character grid checkbox on the station page: the grid field's hint names the
 * length that Apply will expect (4 or 6). The field is enabled only in manual mode, which picks
 * the manual or the GPS hint, as the page does when it builds the field.
 */
public final class GridLengthListener implements CompoundButton.OnCheckedChangeListener {
    public final RuntimeServiceHub panel;
    public final EditText gridField;
    // The page builds it with 1: the listener of the station page's grid section.
    public final int kind;

    public GridLengthListener(RuntimeServiceHub panel, EditText gridField, int kind) {
        this.panel = panel;
        this.gridField = gridField;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        int length = checked ? 6 : 4;
        int hint = gridField.isEnabled() ? R.string.manual_grid_hint : R.string.gps_grid_hint;
        gridField.setHint(gridField.getContext().getString(hint, Integer.valueOf(length)));
    }
}
