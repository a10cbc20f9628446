package unnamed;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings page's edit fields and the values they held when the page was built. The activity
 * saves the current values as a draft only when they differ from savedValues, and the restore
 * (ModeChangeAction) applies a draft back to the fields by position, parsing the same text forms.
 */
public final class SettingsDraft {
    public View[] fields;
    public List savedValues;

    public SettingsDraft(View[] fields) {
        this.fields = fields;
        this.savedValues = currentValues();
    }

    /**
     * Each field's value as text: CompoundButton "true"/"false", SeekBar progress, Spinner selected
     * position, TextView text. CompoundButton is tested before TextView because it is a subclass.
     */
    public List<String> currentValues() {
        ArrayList<String> values = new ArrayList<>();
        for (View view : fields) {
            if (view instanceof CompoundButton) {
                values.add(String.valueOf(((CompoundButton) view).isChecked()));
            } else if (view instanceof SeekBar) {
                values.add(String.valueOf(((SeekBar) view).getProgress()));
            } else if (view instanceof Spinner) {
                values.add(String.valueOf(((Spinner) view).getSelectedItemPosition()));
            } else if (view instanceof TextView) {
                values.add(String.valueOf(((TextView) view).getText()));
            } else {
                values.add("");
            }
        }
        return values;
    }
}
