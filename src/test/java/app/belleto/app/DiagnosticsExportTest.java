package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The diagnostics bundle, saved and shared from the station page. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsExportTest {
    @Test
    public void diagnosticsSaveAndShareHoldTheLog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.runtimeLifecycle.host.showDiagnostics();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The bundle is written to a temporary file and then moved to its .zip name.
        File dir = new File(activity.getFilesDir(), "diagnostics");
        FileFilter bundles = file -> file.getName().endsWith(".zip");
        for (int i = 0; i < 100 && (dir.listFiles(bundles) == null || dir.listFiles(bundles).length == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] saved = dir.listFiles(bundles);
        assertEquals(1, saved.length);
        assertTrue(entries(saved[0]).contains("belleto-diagnostic.log"));

        activity.runtimeLifecycle.host.showDiagnostics();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent chooser = null;
        for (int i = 0; i < 100 && (chooser = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri bundle = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The shared bundle is another one in the same folder, handed out through the file provider.
        assertEquals("content", bundle.getScheme());
        assertTrue(entries(new File(dir, bundle.getLastPathSegment())).contains("belleto-diagnostic.log"));
    }

    private static List<String> entries(File bundle) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
