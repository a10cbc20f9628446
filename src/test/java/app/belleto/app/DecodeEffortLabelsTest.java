/*
 * Loads the decode effort labels and names from the packaged resources and checks that there is
 * one name per PortSettings value. It then drives a DecodeEffortListener through every slider
 * step, checking that the text view shows the label at that index. Finally it checks that the
 * slider gets a content description for accessibility.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.DecodeEffortListener;
import unnamed.PortSettings;

/** The station setup's decode effort slider, labelled from the app's packaged resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecodeEffortLabelsTest {
    @Test
    public void everySliderStepShowsTheLabelOfItsEffort() {
        Application context = RuntimeEnvironment.getApplication();
        String[] labels = context.getResources().getStringArray(R.array.decode_effort_labels);
        // The names array must match the enum's length, so adding an effort level without adding
        // its resource entry fails here.
        assertEquals(PortSettings.values().length,
                context.getResources().getStringArray(R.array.decode_effort_names).length);
        TextView indicator = new TextView(context);
        SeekBar slider = new SeekBar(context);
        DecodeEffortListener listener = new DecodeEffortListener(labels, indicator, slider, context);
        // Each step is an index into the labels array, so step 0 expects labels[0].
        for (int step = 0; step < PortSettings.values().length; step++) {
            listener.accept(step);
            assertEquals(labels[step], indicator.getText().toString());
        }
        // Progress past the end is clamped to the deepest effort.
        listener.accept(99);
        assertEquals(labels[labels.length - 1], indicator.getText().toString());
        // The content description starts with the setting's title and a colon, so accessibility
        // services announce which setting this is before its value.
        assertTrue(slider.getContentDescription().toString()
                .startsWith(context.getString(R.string.station_setup_decode_effort) + ": "));
    }
}
