package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

/** ADIF export: the logbook's QSOs written as ADIF files under files/logs and offered to share. */
@RunWith(RobolectricTestRunner.class)
public class AdifExportTest {
    private static final long START = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

    /** FileProvider keeps its roots for the process; each test here has a files folder of its own. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "ROOTS_BY_AUTHORITY")).clear();
    }

    private static QsoRecord2 qso(String call, long start, RadioMode mode, String station) {
        return new QsoRecord2(call, start, start + 90_000L, mode, 14_074_000L, "FN31", "-07", "-12",
                station, MessageMode.NORMAL, "", "", "", "", false, false, "", "", "EM12", false);
    }

    private static MainActivity startedWithLogbook() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The attach does not build the logbook yet; it is built here as its constructor asks.
        activity.logbookManager = new LogbookManager(activity, activity.preferences, activity.getFilesDir(),
                new File(activity.getFilesDir(), "activity-logs"), new ActivityLog(),
                new LogForwarder((ActivityBinding) activity.services.dispatcher, 0));
        return activity;
    }

    /** The tasks waiting on the UI thread's queue, in order. */
    private static List<Runnable> queued() {
        List<Runnable> tasks = new ArrayList<>();
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null) tasks.add(m.getCallback());
        }
        return tasks;
    }

    /**
     * Runs the export as the screen starts it, then the export steps it posts (the export,
     * DispatchTask 29, wherever the task runner runs it; the share of one file, CallbackTask 5, or
     * of several, DispatchTask 26) alone: what the start has posted is not the export's business.
     */
    private static Intent export(MainActivity activity, Runnable start) throws InterruptedException {
        Set<Runnable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(queued());
        start.run();
        for (int i = 0; i < 200; i++) {
            for (Runnable task : queued()) {
                if (!seen.add(task)) continue;
                if (task instanceof TaskRunnable4 failed && failed.extra instanceof Throwable e) {
                    throw new AssertionError("the export failed", e);
                }
                if (task instanceof DispatchTask step && (step.kind == 29 || step.kind == 26)
                        || task instanceof CallbackTask share && share.kind == 5) {
                    task.run();
                }
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(25);
        }
        throw new AssertionError("the export offered nothing to share");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void exportWritesOneAdifFileAndOffersItToShare() throws Exception {
        MainActivity activity = startedWithLogbook();
        ActivityBinding binding = (ActivityBinding) activity.services.dispatcher;
        Intent chooser = export(activity, () -> binding.exportAdif(new ArrayList<>(Arrays.asList(
                qso("k1abc", START + 60_000L, RadioMode.FT8, "W9XYZ"),
                qso("N0CALL", START, RadioMode.FT4, "W9XYZ"),
                qso("K2ABC", START + 120_000L, RadioMode.FT8, "W9XYZ"))), "filtered"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Named by the day, the station and the earliest QSO's start.
        File file = new File(activity.getFilesDir(), "logs/20231114_W9XYZ_221320.adif");
        assertTrue(file.isFile());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("app.belleto.app.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/20231114_W9XYZ_221320.adif"));

        String adif = read(file);
        assertTrue(adif.contains("<EOH>"));
        assertEquals(3, adif.split("<EOR>", -1).length - 1);
        assertTrue(adif.contains("<CALL:5>K1ABC <QSO_DATE:8>20231114 <TIME_ON:6>221420 "));
        assertTrue(adif.contains("<STATION_CALLSIGN:5>W9XYZ <CALL:6>N0CALL "));
        assertTrue(adif.contains("<MODE:4>MFSK <SUBMODE:3>FT4 "));
        assertTrue(adif.contains("<BAND:3>20M "));
    }

    @Test
    public void activityLogsGiveOneFileEachNamedBySafeStationCall() throws Exception {
        MainActivity activity = startedWithLogbook();
        ActivityBinding binding = (ActivityBinding) activity.services.dispatcher;
        List<QsoRecord2> portable = Arrays.asList(qso("K1ABC", START, RadioMode.FT8, " w1aw/p "));
        // Two station calls in one log, or an incomplete QSO: no call in the name.
        List<QsoRecord2> mixed = Arrays.asList(qso("K1ABC", START, RadioMode.FT8, "W1AW"),
                qso("K2ABC", START, RadioMode.FT8, "W2AW"));
        List<QsoRecord2> incomplete = Arrays.asList(qso("K3ABC", START, RadioMode.OTHER, "W1AW"));
        Intent send = export(activity, () -> binding.presentList(
                new ArrayList<>(Arrays.asList(portable, mixed, incomplete)), "activity"))
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        File[] written = new File(activity.getFilesDir(), "logs").listFiles();
        assertNotNull(written);
        List<String> names = new ArrayList<>();
        for (File file : written) names.add(file.getName());
        assertTrue(names.toString(), names.contains("20231114_W1AW-P_221320.adif"));
        // Without a call, a file is named by the export time alone.
        for (String name : names) {
            assertTrue(name, name.equals("20231114_W1AW-P_221320.adif") || name.matches("\\d{8}_\\d{6}\\.adif"));
        }
        // One file for each activity log, all offered together.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    /**
     * An export that writes nothing fails on the background worker (the task runner's post, not
     * the UI thread) and the failure comes back to the UI thread as the export-failed dialog.
     */
    @Test
    public void aFailedExportRunsOffTheUiThreadAndShowsItsDialog() throws Exception {
        MainActivity activity = startedWithLogbook();
        ActivityBinding binding = (ActivityBinding) activity.services.dispatcher;
        Set<Runnable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(queued());
        binding.presentList(new ArrayList<>(), "activity");
        TaskRunnable4 failure = null;
        for (int i = 0; i < 200 && failure == null; i++) {
            for (Runnable task : queued()) {
                if (!seen.add(task)) continue;
                assertFalse("the export was queued on the UI thread", task instanceof DispatchTask);
                if (task instanceof TaskRunnable4 t && t.taskId == 8) failure = t;
            }
            Thread.sleep(25);
        }
        assertNotNull("no failure came back from the export", failure);
        failure.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.export_failed_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Share BelleTo ADIF log could not be opened.\n\nNo export files were created.",
                shadowOf(dialog).getMessage().toString());
    }
}
