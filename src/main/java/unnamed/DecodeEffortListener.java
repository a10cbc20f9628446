/*
 * Updates a SeekBar's label and accessibility text when its value changes:
 * PortSettings.decodeEffortFor maps the value to a decode-effort level, and that level's ordinal
 * picks the text from labels.
 */
package unnamed;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.function.IntConsumer;

public final class DecodeEffortListener implements IntConsumer {
    public final Context context;
    public final TextView indicator;
    public final String[] labels;
    public final SeekBar view;

    public DecodeEffortListener(String[] labels, TextView indicator, SeekBar view, Context context) {
        this.labels = labels;
        this.indicator = indicator;
        this.view = view;
        this.context = context;
    }

    @Override
    public final void accept(int value) {
        // labels needs an entry for every level ordinal, in enum order; the same text is shown and
        // used in the content description.
        var param = labels[PortSettings.decodeEffortFor(value).ordinal()];
        indicator.setText(param);
        String description = context.getString(R.string.station_setup_decode_effort)
                + ": " + param;
        view.setContentDescription(description);
    }
}
