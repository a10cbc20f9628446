package unnamed;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Takes the manual QSO form's radio frequency read (a RadioReadResult, on the UI thread) back into
 * the form: the frequency field gets the dial frequency in MHz and the band spinner the band it
 * falls in. A form closed meanwhile (enabled cleared) or reset since the read was asked (another
 * form generation) is left as it is; the read flag is cleared either way, so the next read can
 * start.
 */
public final class ManualQsoFrequencyCallback implements Consumer {
    public final LogbookView host;
    public final boolean[] enabled;
    public final SettingsStore form;
    // The form generation (SettingsStore.start) the read was asked in.
    public final int generation;
    public final Button readButton;
    public final boolean[] done;
    public final TextView status;
    public final boolean[] result;
    public final Spinner band;
    // The band spinner position the read selected, -1 while none.
    public final int[] selectedBand;
    public final EditText frequencyField;

    public ManualQsoFrequencyCallback(LogbookView host, boolean[] enabled, SettingsStore form, int generation,
                                      Button readButton, boolean[] done, TextView status, boolean[] result,
                                      Spinner band, int[] selectedBand, EditText frequencyField) {
        this.host = host;
        this.enabled = enabled;
        this.form = form;
        this.generation = generation;
        this.readButton = readButton;
        this.done = done;
        this.status = status;
        this.result = result;
        this.band = band;
        this.selectedBand = selectedBand;
        this.frequencyField = frequencyField;
    }

    @Override
    public void accept(Object value) {
        RadioReadResult read = (RadioReadResult) value;
        form.readPending = false;
        if (!enabled[0] || form.start != generation) {
            return;
        }
        done[0] = true;
        readButton.setEnabled(true);
        if (read == null || !read.hasFrequency()) {
            result[0] = false;
            status.setText("No frequency from the radio; enter it by hand.");
            return;
        }
        long frequencyHz = read.frequencyHz;
        frequencyField.setText(BelletoUtils.formatFrequencyMhz(frequencyHz));
        // Band spinner positions index Band.values(), as the form's save reads them.
        Band readBand = Band.fromFrequency(frequencyHz);
        if (readBand != null && readBand.ordinal() < band.getCount()) {
            selectedBand[0] = readBand.ordinal();
            band.setSelection(readBand.ordinal());
            status.setText("Frequency read from the radio: " + BelletoUtils.formatFrequencyMhz(frequencyHz) + " MHz");
        } else {
            selectedBand[0] = -1;
            status.setText("Frequency read from the radio is outside the amateur bands.");
        }
        result[0] = true;
    }
}
