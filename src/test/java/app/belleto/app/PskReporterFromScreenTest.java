package app.belleto.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import standins.StartedApp;
import unnamed.PageType;

/**
 * PSK Reporter upload switched on from the spots page's options menu: the stations the stand-in
 * IC-7300 hears are reported to the UDP stand-in at the radio's dial frequency plus their offset.
 */
@RunWith(RobolectricTestRunner.class)
public class PskReporterFromScreenTest {
    @Test
    public void theMenuSwitchUploadsTheDecodesAtTheRadiosFrequency() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            activity.stationProfile.saveStation("k1abc", "fn42ab", "");
            activity.views.workspace.tabButtons.get(PageType.SPOTS).performClick();
            app.idle();
            ((Button) activity.findViewById(R.id.spots_options)).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(200));
            assertTrue(activity.preferences.getBoolean("psk_reporter_upload", false));

            app.radio.audio.schedule("0 FT8 1500 -5 CQ W9XYZ EN34\n1 FT8 1500 -5 CQ W9XYZ EN34");
            List<byte[]>[] sent = new List[1];
            assertTrue(app.runUntil(Duration.ofSeconds(35), () -> {
                try {
                    sent[0] = app.servers.pskReporter.awaitDatagrams(1, 0L);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return !sent[0].isEmpty();
            }));
            String text = new String(sent[0].get(0), StandardCharsets.ISO_8859_1);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream expected = new DataOutputStream(record);
            expected.writeByte(5);
            expected.writeBytes("W9XYZ");
            expected.writeByte(0);
            expected.writeInt(14_074_000 + 1_500);   // the radio's dial frequency plus the offset
            assertTrue(text.contains("\u0005K1ABC\u0006FN42AB"));   // the receiver and its grid
            assertTrue(text.contains(new String(record.toByteArray(), StandardCharsets.ISO_8859_1)));
        }
    }
}
