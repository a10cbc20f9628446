/*
 * Checks in a fully set-up MainActivity that when the callsign field loses focus, its text is
 * saved through radioStore trimmed and upper-cased, and the grid saved earlier is left as it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;

/** The station setup's callsign field in the started app: leaving it saves the station's callsign. */
@RunWith(RobolectricTestRunner.class)
public class StationCallsignFieldTest {

    @Test
    public void leavingTheCallsignFieldSavesTheCallsignAndKeepsTheGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.radioStore.saveStationInfo("", "EN34", "");
        EditText callsign = activity.views.callsignEdit;

        callsign.setText(" w9xyz ");
        // The focus listener is called directly with hasFocus false, as leaving the field would; "
        // w9xyz " is saved as "W9XYZ".
        callsign.getOnFocusChangeListener().onFocusChange(callsign, false);

        assertEquals("W9XYZ", activity.radioStore.getCallsign());
        assertEquals("EN34", activity.radioStore.getGrid());
    }
}
