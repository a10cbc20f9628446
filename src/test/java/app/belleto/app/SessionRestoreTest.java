package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ConfigSnapshot;
import unnamed.RadioPanelController;

/** The operating session saved at teardown and offered again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
    @Test
    public void teardownBackupIsOfferedAndRestoredAtTheNextStart() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        activity.stationProfile.saveStation("K1ABC", "FN42", "US-MA");
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        File saved = new File(activity.getFilesDir(), "belleto-current-activation.json");
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ConfigSnapshot snapshot = activity.restorePrompt.controller.loadSavedState(System.currentTimeMillis());
        assertNotNull(snapshot);
        assertEquals("K1ABC", snapshot.config.callsign);
    }
}
