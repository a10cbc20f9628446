package unnamed;

import android.widget.EditText;

import java.util.Locale;

/**
 * The activation form's primary reference field as the POTA helper fills it: a reference found
 * by the helper goes into the field only while the field is blank.
 */
public final class ReferenceSetter implements DialogHost.PrimaryField {
    public final ActivityMode mode;
    public final EditText field;

    public ReferenceSetter(ActivityMode mode, EditText field) {
        this.mode = mode;
        this.field = field;
    }

    /**
     * True when the field already names the reference (POTA takes several, split by commas or
     * spaces, compared ignoring case) or was blank and now holds it; false when it names others.
     */
    @Override
    public boolean offer(String reference) {
        String wanted = reference.trim().toUpperCase(Locale.US);
        String typed = field.getText() == null ? "" : field.getText().toString();
        for (String token : typed.split("[,\\s]+")) {
            if (token.trim().toUpperCase(Locale.US).equals(wanted)) {
                return true;
            }
        }
        if (!typed.trim().isEmpty()) {
            return false;
        }
        field.setText(reference);
        field.setError(null);
        return true;
    }
}
