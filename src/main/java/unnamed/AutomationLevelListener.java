/*
 * Updates a description TextView and the SeekBar's accessibility text whenever the slider level
 * changes. The level indexes both the name and description arrays, so it must be in range for
 * each.
 */
package unnamed;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.function.IntConsumer;

public final class AutomationLevelListener implements IntConsumer {
    public final TextView descriptionView;
    public final String[] names;
    public final SeekBar seekBar;
    public final Activity activity;
    public final String[] descriptions;

    public AutomationLevelListener(TextView textView, String[] automationDescriptions, SeekBar seekBar, Activity activity, String[] automationNames) {
        this.descriptionView = textView;
        this.descriptions = automationDescriptions;
        this.seekBar = seekBar;
        this.activity = activity;
        this.names = automationNames;
    }

    @Override
    public final void accept(int i) {
        String description = descriptions[i];
        descriptionView.setText(description);
        String name = names[i];

        @SuppressWarnings("StringBufferReplaceableByString") StringBuilder sb = new StringBuilder();
        // Builds the content description as the localized setup label, a colon, the level name and
        // its description, so a screen reader announces the whole choice.
        sb.append(activity.getString(R.string.station_setup_automation)).append(": ").append(name).append(". ").append(descriptions[i]);
        String contentDesc = sb.toString();

        seekBar.setContentDescription(contentDesc);
    }

}
