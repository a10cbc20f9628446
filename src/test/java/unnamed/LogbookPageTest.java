package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StartedApp;

/** The LOGBOOK page of the started app: the log's QSOs, their edit, delete and share, ADIF and the database. */
@RunWith(RobolectricTestRunner.class)
public class LogbookPageTest {
    private StartedApp app;
    private View page;

    @Before
    public void start() throws Exception {
        // A new operator's start; the station is then saved as from the station page.
        app = StartedApp.start(null);
        app.activity.stationProfile.saveStation("w9xyz", "en52ab", "");
        QsoRecord2 qso = new QsoRecord2("K1ABC", 1_700_000_000_000L, 1_700_000_060_000L, RadioMode.parseOrNull("FT8"),
                14_074_000L, "FN31", "-07", "-12", "W9XYZ", null, "", "", "", "", false, false, "", "", "EN52", false);
        assertTrue(app.activity.logbookManager.database.saveQso(qso, false));
        app.activity.logbookManager.reloadLogView("test");
        app.activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
        page = (View) app.activity.views.gridLabels.root;
        settle(() -> list().getAdapter().getItem(0) != null);
    }

    @After
    public void stop() {
        app.close();
    }

    private ListView list() {
        return page.findViewWithTag("logbook-list");
    }

    private List<QsoRecord2> stored() {
        return app.activity.logbookManager.reloadLogView("test");
    }

    private void settle(BooleanSupplier done) throws InterruptedException {
        assertTrue(app.runUntil(Duration.ofSeconds(20), done));
        step();
    }

    /** Runs the main thread a little: a shown dialog's show listener waits behind the window's next frame. */
    private void step() throws InterruptedException {
        app.runFor(Duration.ofMillis(100));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The view of the latest dialog whose text starts with text. */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog's text fields, in order (the QSO editor: callsign, start, end, frequency, mode, grid, ...). */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void manage(String button) throws InterruptedException {
        page.findViewWithTag("logbook-manage").performClick();
        step();
        find(dialog().getWindow().getDecorView(), button).performClick();
        step();
    }

    /** Answers the document picker the button started with the file. */
    private void pick(File file) {
        ShadowActivity activity = shadowOf(app.activity);
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private SwipeQsoRow row() {
        return (SwipeQsoRow) list().getAdapter().getView(0, null, list());
    }

    /** What the chooser the app starts next shares; what the app started before it is passed over. */
    private Intent chosen() throws InterruptedException {
        Intent[] chooser = new Intent[1];
        settle(() -> {
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            chooser[0] = started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
            return chooser[0] != null;
        });
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // A logged QSO is listed; its editor saves an edit and shares its history; a manual QSO is
    // added and listed.
    @Test
    public void listedQsoIsEditedAndSharedAndAManualQsoIsAdded() throws Exception {
        String id = stored().get(0).recordId;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.activity.getDatabasePath("operator-data.db").getPath(), null, 0)) {
            db.execSQL("INSERT INTO operator_qso_timelines (qsoRecordId, transactionId, eventsJson, capturedAtMillis, status,"
                    + " recoveryAttempts) VALUES (?, ?, ?, ?, ?, ?)", new Object[] {id, "tx-1",
                    "[{\"timestampMillis\":1700000000000,\"direction\":\"TX\",\"text\":\"K1ABC W9XYZ EN52\"}]",
                    1_700_000_060_000L, "READY", 0});
        }
        assertEquals("K1ABC", row().callView.getText().toString());
        row().contentLayout.performClick();
        step();
        AlertDialog editor = dialog();
        editor.getWindow().getDecorView().findViewWithTag("qso-history").performClick();
        settle(() -> dialog() != editor);
        dialog().getWindow().getDecorView().findViewWithTag("qso-share-diagnostics").performClick();
        step();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent shared = chosen();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("K1ABC W9XYZ EN52"));

        fields(editor.getWindow().getDecorView(), new ArrayList<>()).get(7).setText("FN42");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> "FN42".equals(stored().get(0).gridSquare));

        page.findViewWithTag("logbook-add-qso").performClick();
        step();
        List<EditText> form = fields(dialog().getWindow().getDecorView(), new ArrayList<>());
        form.get(0).setText("N0CAL");
        form.get(5).setText("14.074");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> list().getAdapter().getCount() == 2);
        assertEquals(2, stored().size());
    }

    // Swiping a row away asks first; Delete backs the log up and deletes the QSO, and restoring
    // the latest backup brings it back.
    @Test
    public void swipeDeleteBacksTheQsoUpAndTheBackupBringsItBack() throws Exception {
        SwipeQsoRow row = row();
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, 1000, 200);
        long t = SystemClock.uptimeMillis();
        for (float[] move : new float[][] {{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            row.contentLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) move[0], move[1], 50, 0));
        }
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Delete the QSO with K1ABC"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> stored().isEmpty() && list().getAdapter().getItem(0) == null);

        manage("Restore latest backup");
        settle(() -> stored().size() == 1 && list().getAdapter().getItem(0) != null);
        assertEquals("K1ABC", stored().get(0).callsign);
    }

    // Map puts the shown QSOs on the logbook map: a marker at the centre of each worked grid
    // square, a QSO without a grid counted apart; a tap on a marker tells its grid's QSOs.
    @Test
    public void mapMarksTheGridSquaresOfTheLoggedQsos() throws Exception {
        for (String[] qso : new String[][] {{"N0CAL", "EN52WA"}, {"N1NOG", ""}}) {
            assertTrue(app.activity.logbookManager.database.saveQso(new QsoRecord2(qso[0], 1_700_000_600_000L,
                    1_700_000_660_000L, RadioMode.parseOrNull("FT8"), 14_074_000L, qso[1], "-07", "-12", "W9XYZ", null,
                    "", "", "", "", false, false, "", "", "EN52", false), false));
        }
        stored();
        app.activity.views.gridLabels.reload();
        settle(() -> list().getAdapter().getCount() == 3);
        page.findViewWithTag("logbook-map").performClick();
        step();
        View window = dialog().getWindow().getDecorView();
        MapView map = window.findViewWithTag("logbook-map");
        StringBuilder markers = new StringBuilder();
        for (Object marker : map.pathLayer.items) {
            GeoArea area = (GeoArea) marker;
            markers.append(area.name).append(' ').append(area.minLat).append(' ').append(area.minLon).append(';');
        }
        assertEquals("EN52 42.5 -89.0;FN31 41.5 -73.0;", markers.toString());
        assertTrue(find(window, "2 grids worked \u00b7 1 QSO without a grid") != null);

        map.layout(0, 0, 512, 512);
        float[] at = map.projectToScreen(42.5, -89.0);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("1 QSO in this grid. N0CAL"));
    }

    // A QSO whose log write was left pending when the app stopped is written to the log by the
    // next start (the startup load of the log recovers its pending contacts).
    @Test
    public void qsoPendingAtARestartIsRecoveredIntoTheLog() throws Exception {
        QsoRecord2 pending = new QsoRecord2("N1PND", 1_700_000_600_000L, 1_700_000_660_000L, RadioMode.parseOrNull("FT8"),
                14_074_000L, "FN42", "-05", "-09", "W9XYZ", null, "", "", "", "", false, false, "", "", "EN52", false);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.activity.getDatabasePath("operator-data.db").getPath(), null, 0)) {
            db.execSQL("INSERT INTO operator_pending_qsos (qsoRecordId, importIdentity, entryJson, reason, origin,"
                    + " activitySessionId, createdAtMillis) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {pending.recordId,
                    pending.recordId, pending.toJson().toString(), "persistent log write failed", "WE_CALLED_THEM", "", 1L});
        }
        app.close();
        app = StartedApp.start(null);
        // The new activity attaches once the stopped one's radio runtime is cleaned up.
        assertTrue(app.runUntil(Duration.ofSeconds(20), () -> app.activity.logbookManager != null
                && stored().stream().anyMatch(q -> "N1PND".equals(q.callsign))));
        assertEquals(2, stored().size());
    }

    // Export all ADIF writes the log and shares the file; an ADIF file picked for import is
    // previewed with its bad record refused by the validator, and Import adds the good one.
    @Test
    public void adifIsExportedAndSharedAndAPickedFileIsPreviewedAndImported() throws Exception {
        manage("Export all ADIF");
        Intent share = chosen();
        // The shared file, under the file provider's "files" root.
        Uri exported = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File adif = new File(app.activity.getFilesDir(), exported.getPath().substring("/files/".length()));
        assertTrue(Files.readString(adif.toPath()).contains("<CALL:5>K1ABC"));

        File picked = new File(app.activity.getCacheDir(), "picked.adi");
        Files.writeString(picked.toPath(), "header<EOH>\n"
                + "<CALL:5>N0CAL<QSO_DATE:8>20240501<TIME_ON:4>1305<BAND:3>20m<MODE:3>FT8<FREQ:9>14.074000"
                + "<STATION_CALLSIGN:5>W9XYZ<EOR>\n"
                + "<CALL:5>N1BAD<QSO_DATE:8>20241399<TIME_ON:4>1305<BAND:3>20m<MODE:3>FT8<EOR>\n");
        manage("Import ADIF");
        AlertDialog before = dialog();
        pick(picked);
        settle(() -> dialog() != before);
        View preview = dialog().getWindow().getDecorView();
        assertTrue(find(preview, "Records: 2\nReady to add: 1") != null);
        assertTrue(find(preview, "\u2022 Record 2: STATION_CALLSIGN or OPERATOR is required.") != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page lists the imported QSO.
        settle(() -> list().getAdapter().getCount() == 2);
        assertEquals("ADIF import: 1 imported, 0 already logged, 1 rejected.", ShadowToast.getTextOfLatestToast());
    }

    // Export database writes the operator database to the picked file and says so; Clear all logs empties the
    // log once confirmed, restoring the latest backup brings back what was cleared, and Restore
    // database reads the picked export back.
    @Test
    public void databaseIsExportedClearedAndRestoredFromTheBackupAndThePickedFile() throws Exception {
        File exported = new File(app.activity.getCacheDir(), "operator.db");
        manage("Export database");
        pick(exported);
        StatusCoordinator status = (StatusCoordinator) app.activity.controllers.status;
        settle(() -> exported.length() > 0 && status.log.contains("Database export complete."));
        assertFalse(app.activity.views.gpsText.getText().toString().startsWith("Database export failed"));

        manage("Clear all logs");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> stored().isEmpty());
        manage("Restore latest backup");
        settle(() -> stored().size() == 1);

        manage("Clear all logs");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> stored().isEmpty());
        manage("Restore database");
        AlertDialog before = dialog();
        pick(exported);
        settle(() -> dialog() != before);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        // A restore ends by recreating the activity on the restored data, which saves the
        // workspace's state: parts of that state are not built yet, so the activity is ended
        // here and the restore, on the logbook's worker, is awaited without it.
        app.activity.finish();
        for (int i = 0; i < 1000 && stored().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("K1ABC", stored().get(0).callsign);
    }
}


