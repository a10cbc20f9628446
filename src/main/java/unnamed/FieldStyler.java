package unnamed;

import android.widget.EditText;

/** Applies the form's look to a text field. */
public interface FieldStyler {
    void style(EditText field);
}
