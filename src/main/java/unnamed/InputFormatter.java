package unnamed;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * How a callsign field takes its input: whatever is typed or pasted is turned to upper case, the
 * form callsigns are compared and stored in. The field's own filters are kept.
 */
public final class InputFormatter {

    public void apply(EditText field) {
        InputFilter[] current = field.getFilters();
        for (InputFilter filter : current) {
            if (filter instanceof InputFilter.AllCaps) {
                return;
            }
        }
        InputFilter[] filters = new InputFilter[current.length + 1];
        System.arraycopy(current, 0, filters, 0, current.length);
        filters[current.length] = new InputFilter.AllCaps();
        field.setFilters(filters);
    }
}
