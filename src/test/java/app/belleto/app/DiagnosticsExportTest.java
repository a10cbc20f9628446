/*
 * Starts the app with the callsign K1ABC, opens the Station page's Support section and taps
 * Diagnostics twice. The first time, the dialog's positive button saves a bundle; the second time,
 * the neutral button shares one. After each action the test advances the app with runFor, or polls
 * with runUntil, before checking. Saved bundles are unpacked by entries into a map from name to
 * text, so the log and snapshot contents can be checked. The shared bundle is found through the
 * Uri in the chooser intent.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StartedApp;
import unnamed.PageType;

/** The diagnostics bundle, saved and shared from the station page. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsExportTest {
    @Test
    public void diagnosticsSaveAndShareHoldTheLog() throws Exception {
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
            // Advancing 200 ms lets the page switch's queued work run before the view tree is
            // searched.
            app.runFor(Duration.ofMillis(200));
            // The page shows one section at a time: Support holds Diagnostics.
            withText(activity.views.workspace.container, activity.getString(R.string.workspace_support)).performClick();
            app.runFor(Duration.ofMillis(100));
            // The view is found by its visible text from the string resources, not by an id.
            View diagnostics = withText(activity.views.workspace.container, activity.getString(R.string.workspace_diagnostics));

            // Save locally: the bundle is written to a temporary file and then moved to its .zip name.
            diagnostics.performClick();
            app.runFor(Duration.ofMillis(100));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            File folder = new File(activity.getFilesDir(), "diagnostics");
            FileFilter bundles = file -> file.getName().endsWith(".zip");
            // Polls for up to 10 s until exactly one file ends in .zip. listFiles returns null
            // while the folder does not exist, hence the null check.
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> folder.listFiles(bundles) != null && folder.listFiles(bundles).length == 1));
            Map<String, String> saved = entries(folder.listFiles(bundles)[0]);
            assertTrue(saved.containsKey("belleto-diagnostic.log"));
            // The QRZ station cache warmed up at the start: no failure logged, none shown as a toast.
            assertFalse(saved.get("belleto-diagnostic.log").contains("CACHE_WARM_FAILED"));
            assertFalse(ShadowToast.showedToast("QRZ|event=CACHE_WARM_FAILED|error=IllegalStateException"));
            // The snapshot has every contributor's lines: the activity and the Auto CQ trace counts.
            String snapshot = saved.get("snapshot.txt");
            assertFalse(snapshot, snapshot.contains("Diagnostics contributor failed"));
            assertTrue(snapshot, snapshot.contains("Activity: ") && snapshot.contains("Auto CQ TX trace lines lost: 0"));

            // Share: another bundle, handed to the chooser through the file provider.
            diagnostics.performClick();
            app.runFor(Duration.ofMillis(100));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // A one-element array lets the lambda hand back the intent it took.
            // getNextStartedActivity removes the intent from Robolectric's queue, so it must be
            // kept for the checks after polling.
            Intent[] chooser = new Intent[1];
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null
                    && Intent.ACTION_CHOOSER.equals(chooser[0].getAction())));
            // The chooser wraps the send intent in EXTRA_INTENT, and the bundle's Uri is that
            // inner intent's EXTRA_STREAM.
            Uri bundle = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            // A content Uri means the bundle is handed over through the file provider rather than
            // as a file path.
            assertEquals("content", bundle.getScheme());
            // The Uri's last path segment names the bundle file inside the diagnostics folder, so
            // the test opens it there directly.
            assertTrue(entries(new File(folder, bundle.getLastPathSegment())).containsKey("belleto-diagnostic.log"));
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, returning null
     * if none matches. Buttons match too, because they extend TextView.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads each zip entry fully as UTF-8 text, keyed by entry name. A later entry with the same
     * name would replace an earlier one in the map.
     */
    private static Map<String, String> entries(File bundle) throws Exception {
        Map<String, String> texts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                texts.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return texts;
    }
}
