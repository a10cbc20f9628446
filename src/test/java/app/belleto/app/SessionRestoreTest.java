package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;

/** The operating session saved at teardown and offered again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
    // The first run's teardown backs the session up; the next start, with no station set, offers
    // it, and Restore brings the station back to the settings and the callsign field, and its TX
    // offset to the waterfall's marker and the status strip.
    @Test
    public void teardownBackupIsOfferedAndRestoredAtTheNextStart() throws Exception {
        StartedApp first = StartedApp.start("K1ABC");
        ((MainPanelController) first.activity.ui.panel).setTxOffset(1234);
        first.idle();
        first.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .remove("callsign").commit();

        StartedApp second = StartedApp.start(null);
        MainActivity activity = second.activity;
        String title = activity.getString(R.string.session_restore_title);
        assertTrue(second.runUntil(Duration.ofSeconds(10), () -> {
            Dialog shown = ShadowAlertDialog.getLatestDialog();
            return shown != null && shown.isShowing() && title.contentEquals(shadowOf((AlertDialog) shown).getTitle());
        }));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(second.runUntil(Duration.ofSeconds(10),
                () -> "K1ABC".contentEquals(activity.views.callsignEdit.getText())));
        assertEquals("K1ABC", activity.stationProfile.callsign());
        // The waterfall's TX marker, the offset cell of the strip too, show the restored offset.
        second.idle();
        assertEquals(1234, activity.views.waterfall.txFrequency);
        assertEquals("1234", activity.views.titleText.getText().toString());
        second.close();
    }
}
