/*
 * Reacts to a category picked in the spinner. It looks up the RadioMode at the chosen position and
 * reconfigures both callsign fields for it. It then prefills each unlocked field with "59" for a
 * voice category, or clears it otherwise, and rewrites the spinner's content description. The
 * flags are one-element boolean arrays shared with whoever built the listener, so flag changes
 * made on either side are seen by the other.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import app.belleto.app.R;

public final class CategorySpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final LogbookView host;
    public final SelectAllEditText primaryField;
    public final SelectAllEditText secondaryField;
    /**
     * updating, lockPrimary and lockSecondary are read and written only through index 0.
     */
    public final boolean[] updating;
    public final boolean[] lockPrimary;
    public final boolean[] lockSecondary;
    public final Spinner categorySpinner;

    public CategorySpinnerListener(LogbookView logbookView, SelectAllEditText primaryField, SelectAllEditText secondaryField, boolean[] updating, boolean[] lockPrimary, boolean[] lockSecondary, Spinner categorySpinner) {
        this.host = logbookView;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.updating = updating;
        this.lockPrimary = lockPrimary;
        this.lockSecondary = lockSecondary;
        this.categorySpinner = categorySpinner;
    }

    @Override
    public final void onItemSelected(android.widget.AdapterView adapterView, View view, int i, long j) {
        // The position indexes RadioMode.supported() directly, so the spinner items must be in the same
        // order or the wrong category, or an out-of-bounds error, results.
        RadioMode category = RadioMode.supported()[i];

        SelectAllEditText primary = this.primaryField;
        ActivationUtils.configureCallsignField(primary, category);
        SelectAllEditText secondary = this.secondaryField;
        ActivationUtils.configureCallsignField(secondary, category);

        String text = category.isVoice() ? "59" : "";

        // updating[0] is true only while the two setText calls below run, and false again
        // afterwards, which marks that window for any code reading the shared flag.
        boolean[] updating = this.updating;
        updating[0] = true;
        // A true lock flag leaves that field's text untouched; the fields are still reconfigured
        // above whatever the locks say.
        if (!this.lockPrimary[0]) {
            primary.setText(text);
        }
        if (!this.lockSecondary[0]) {
            secondary.setText(text);
        }
        updating[0] = false;

        String label = category.label;
        // The description is the category label, a comma and space, then the localized phone or
        // digital string, chosen by the same isVoice test as the "59" prefill.
        String modeText = ((Activity) host.host).getString(category.isVoice() ? R.string.manual_qso_category_phone : R.string.manual_qso_category_digital);
        StringBuilder cd = new StringBuilder(label).append(", ").append(modeText);
        this.categorySpinner.setContentDescription(cd.toString());
    }

    @Override
    public final void onNothingSelected(android.widget.AdapterView adapterView) {
    }
}
