package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.graphics.Color;
import android.net.Uri;
import android.content.Intent;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.impl.background.systemjob.SystemJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.R;
import standins.StartedApp;

/** The log services from the services page: credentials and the upload job. */
@RunWith(RobolectricTestRunner.class)
public class LogServicesTest {
    private StartedApp app;
    private SystemJobService jobs;
    private final Set<Integer> started = new HashSet<>();

    @Before
    public void start() throws Exception {
        // The stand-ins are the Internet: the network is up and validated.
        StartedApp.online();
        // A new process: the work runtime is this application's, not one an earlier test's
        // application made (Robolectric keeps statics across tests).
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "instance", null);
        RuntimeEnvironment.getApplication().onCreate();
        // The operator let the app record: the radio's stations are decoded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = StartedApp.start("K1ABC");
        app.activity.stationProfile.saveStation("k1abc", "fn42ab", "");
        jobs = Robolectric.setupService(SystemJobService.class);
    }

    @After
    public void stop() {
        app.close();
    }

    private void settle(BooleanSupplier done) throws InterruptedException {
        assertTrue(app.runUntil(Duration.ofSeconds(20), done));
        app.runFor(Duration.ofMillis(100));
    }

    /** The services page, opened from the station page's Services button. */
    private View services() throws InterruptedException {
        app.activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
        app.runFor(Duration.ofMillis(100));
        open(app.activity.views.workspace.currentView, "QRZ callbook lookup");
        open(app.activity.views.workspace.currentView, "Services");
        settle(() -> app.activity.views.workspace.subIndex == 2);
        return app.activity.views.workspace.currentView;
    }

    /** Clicks the control labelled label (a section's or a tab's button too). */
    private void open(View page, String label) throws InterruptedException {
        find(page, label).performClick();
        app.runFor(Duration.ofMillis(100));
    }

    /** A QSO with call on 20 m, logged from the logbook page's manual QSO form. */
    private void logQso(String call) throws InterruptedException {
        app.activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
        app.runFor(Duration.ofMillis(100));
        ((View) app.activity.views.gridLabels.root).findViewWithTag("logbook-add-qso").performClick();
        app.runFor(Duration.ofMillis(100));
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = fields(form.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(call);
        fields.get(5).setText("14.074");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> app.activity.logbookManager.reloadLogView("test").stream().anyMatch(q -> call.equals(q.callsign)));
    }

    /** Plays JobScheduler: starts each job the app's WorkManager scheduled that has not run yet. */
    private void runJobs() {
        for (JobInfo job : app.activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (started.add(job.getId())) {
                jobs.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                        ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                        ClassParameter.from(int.class, job.getId()),
                        ClassParameter.from(PersistableBundle.class, job.getExtras()),
                        ClassParameter.from(android.os.Bundle.class, null),
                        ClassParameter.from(android.content.ClipData.class, null), ClassParameter.from(int.class, 0),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(android.net.Uri[].class, null),
                        ClassParameter.from(String[].class, null), ClassParameter.from(android.net.Network.class, null)));
            }
        }
    }

    /** Waits, running the jobs the app schedules meanwhile, until done. */
    private void runJobsUntil(BooleanSupplier done) throws InterruptedException {
        settle(() -> {
            runJobs();
            return done.getAsBoolean();
        });
    }

    /** The first view under view whose text or hint starts with text. */
    static boolean wholeOnScreen(View view) {
        Rect visible = new Rect();
        return view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text)
                || (view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(text)))) {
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

    /** A TQSL backup of the station's certificate (lotw-k1abc.p12) and its location, as TQSL saves it. */
    private File tqslBackup() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = LogServicesTest.class.getResourceAsStream("/lotw-k1abc.p12")) {
            store.load(input, "station".toCharArray());
        }
        Base64.Encoder base64 = Base64.getMimeEncoder(64, new byte[] {10});
        String key = "-----BEGIN PRIVATE KEY-----\n"
                + base64.encodeToString(store.getKey("k1abc", "station".toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        String keys = "<PUBLIC_KEY:1>-<PRIVATE_KEY:" + key.length() + ">" + key + "<EOR>";
        String xml = "<TQSL_BACKUP><USERCERTS><USERCERT CallSign=\"K1ABC\" dxcc=\"291\"><SIGNEDCERT>"
                + base64.encodeToString(store.getCertificate("k1abc").getEncoded()) + "</SIGNEDCERT><PRIVATEKEY>"
                + keys.replace("<", "&lt;").replace(">", "&gt;") + "</PRIVATEKEY></USERCERT></USERCERTS>"
                + "<STATIONDATA><LOCATION name=\"Home\"><CALL>K1ABC</CALL><DXCC>291</DXCC><GRIDSQUARE>FN42</GRIDSQUARE>"
                + "<US_STATE>MA</US_STATE></LOCATION></STATIONDATA></TQSL_BACKUP>";
        File backup = new File(app.activity.getCacheDir(), "k1abc.tbk");
        try (OutputStream output = new GZIPOutputStream(new FileOutputStream(backup))) {
            output.write(xml.getBytes(StandardCharsets.US_ASCII));
        }
        return backup;
    }

    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    // A wrong password is refused with Club Log's answer and the right one saved; a logged QSO is
    // uploaded by the Club Log job as the app's WorkManager runs it and found by the readback job;
    // the history import brings in a QSO logged elsewhere.
    @Test
    public void clubLogCredentialsUploadAndHistory() throws Exception {
        app.servers.clubLog.addAccount("K1ABC", "k1abc@example.org", "app-password");
        app.servers.clubLog.addApiKey("CLUBLOG_API_KEY_PLACEHOLDER");
        View page = services();
        open(page, "Club Log");
        open(page, "Setup");
        ClubLogPanel panel = (ClubLogPanel) ((RadioOperatingController) ((TaskSupplier) app.activity.ui.diagnosticMenu.toolkit).payload).second;
        ((EditText) find(page, "Club Log email")).setText("k1abc@example.org");
        EditText password = (EditText) find(page, "Club Log password");
        password.setText("wrong");
        String before = panel.statusView.getText().toString();
        find(page, "Save").performClick();
        settle(() -> !panel.statusView.getText().toString().equals(before));
        assertEquals("ClubLog rejected the account check (HTTP 403). Review the email, application password, and API key.",
                panel.statusView.getText().toString());
        password.setText("app-password");
        find(page, "Save").performClick();
        settle(() -> password.getText().length() == 0);
        assertTrue(new SettingsStore(app.activity.preferences, 4, false).loadClublogCredentials().enabled);

        logQso("W1AW");
        runJobsUntil(() -> app.servers.clubLog.log("K1ABC").size() == 1);
        assertEquals("W1AW", app.servers.clubLog.log("K1ABC").get(0).get("CALL"));
        // The readback job finds the upload in Club Log's log.
        ClubLogUploader clubLog = (ClubLogUploader) ((ServiceLink) app.activity.controllers.clublog).service;
        String w1aw = app.activity.logbookManager.reloadLogView("test").get(0).recordId;
        runJobsUntil(() -> "VERIFIED".equals(clubLog.qsoDao.findRecordByKeys(w1aw, "K1ABC").status));

        // A QSO logged elsewhere is brought in by the history import.
        long at = System.currentTimeMillis() - 3_600_000L;
        new ClubLogClient(11).uploadRealtime("CLUBLOG_API_KEY_PLACEHOLDER",
                new Credentials(0L, "k1abc@example.org", "app-password", "K1ABC", "", true),
                Clock.buildAdifRecord(new QsoRecord2("G4ABC", at, at + 60_000L, RadioMode.FT8, 7_074_000L, "IO91",
                        "-10", "-12", "K1ABC", MessageMode.NORMAL, "", "", "", "", false, false, "", "", "FN42", false)));
        page = services();
        open(page, "Club Log");
        open(page, "History");
        open(page, "Import Club Log history");
        settle(() -> app.activity.logbookManager.reloadLogView("test").stream().anyMatch(q -> "G4ABC".equals(q.callsign)));
    }

    // The TQSL backup is imported through its picker and checked by signing, the report login is
    // checked, and a logged QSO is signed and uploaded by the LoTW job.
    @Test
    public void lotwBackupSigningAndUpload() throws Exception {
        app.servers.lotw.addAccount("K1ABC", "lotw-pass");
        View page = services();
        open(page, "LoTW");
        open(page, "Setup");
        // The panel's headings are drawn in opaque text, readable on the panel.
        TextView heading = (TextView) find(page, app.activity.getString(R.string.lotw_setup_backup_section));
        assertEquals(0xff, Color.alpha(heading.getCurrentTextColor()));
        open(page, "Select backup file");
        ShadowActivity activity = shadowOf(app.activity);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(tqslBackup())));
        settle(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> find(page, "LoTW backup saved: 1 certificate, 1 station location") != null);
        open(page, "Check local signing");
        settle(() -> find(page, "Local signing passed for the current station.") != null);
        List<EditText> login = fields(page, new ArrayList<>());
        login.get(login.size() - 2).setText("k1abc");
        login.get(login.size() - 1).setText("lotw-pass");
        open(page, "Check report");
        settle(() -> find(page, "LoTW web login checked; QSO searches use K1ABC.") != null);
        open(page, "Delivery");
        open(page, "Enable uploads");
        settle(() -> find(page, "LoTW uploads enabled for K1ABC.") != null);

        logQso("W1AW");
        // The jobs are started only until the upload arrives, so the report job first runs below.
        settle(() -> {
            if (app.servers.lotw.uploads().isEmpty()) {
                runJobs();
            }
            return app.servers.lotw.contacts().size() == 1;
        });
        assertEquals("K1ABC", app.servers.lotw.contacts().get(0).get("STATION_CALLSIGN"));
        assertEquals("W1AW", app.servers.lotw.contacts().get(0).get("CALL"));
        // W1AW uploads its side: the report job marks the QSO confirmed.
        Map<String, String> theirs = new LinkedHashMap<>(app.servers.lotw.contacts().get(0));
        theirs.put("STATION_CALLSIGN", "W1AW");
        theirs.put("CALL", "K1ABC");
        app.servers.lotw.addContact(theirs);
        String w1aw = app.activity.logbookManager.reloadLogView("test").get(0).recordId;
        OperatorDao dao = OperatorDataDatabase.getInstance(app.activity).operatorDao();
        runJobsUntil(() -> "CONFIRMED".equals(dao.findActivityRecord(w1aw, "K1ABC").status));
        // The Delivery tab, opened again, counts the confirmed QSO.
        View again = services();
        open(again, "LoTW");
        open(again, "Delivery");
        assertTrue(find(again, "LoTW uploads enabled for K1ABC. Submitted: 0; accepted: 0; confirmed: 1; pending: 0;").isShown());
    }

    // A wrong callbook password is refused with QRZ's answer and the right login checked and saved,
    // and a long press on a decoded station shows its callbook record; a wrong logbook API key is
    // refused with QRZ's answer and the right one checked and saved; a logged QSO is uploaded by the
    // QRZ logbook job; the history import brings in a QSO logged elsewhere, and the LOGBOOK row
    // shows the uploaded QSO's QRZ status.
    @Test
    @Config(qualifiers = "w411dp-h914dp")
    public void qrzKeyUploadAndCallbook() throws Exception {
        app.servers.qrz.addLogbook("ABCD-1234-EFGH-5678", "42", "K1ABC", "K1ABC main log");
        app.servers.qrz.addSubscriber("k1abc", "secret");
        app.servers.qrz.putCallbookRecord(Map.of("call", "W9XYZ", "fname", "Pat", "name", "Smith",
                "grid", "EN34ab", "country", "United States"));
        // The radio hears W9XYZ from the next slot on.
        app.radio.audio.schedule("0 FT8 1500 -5 CQ W9XYZ EN34\n1 FT8 1500 -5 CQ W9XYZ EN34");
        // The station page's callbook form checks the login and saves it.
        app.activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
        app.runFor(Duration.ofMillis(100));
        View station = app.activity.views.workspace.currentView;
        open(station, "QRZ callbook lookup");
        ((EditText) find(station, "QRZ username")).setText("k1abc");
        ((EditText) find(station, "QRZ password")).setText("wrong");
        open(station, "Check and save");
        settle(() -> find(station, "QRZ login was not saved: Username/password incorrect") != null);
        ((EditText) find(station, "QRZ password")).setText("secret");
        open(station, "Check and save");
        // The login is checked and saved: a station's details are now due from the callbook.
        settle(() -> app.activity.qrzPanel.lookupStatus("W1AW").index == 4);
        // A long press on the decoded station's row looks it up in the callbook.
        app.activity.views.workspace.tabButtons.get(PageType.OPERATE).performClick();
        ListView list = (ListView) app.activity.ui.decodePanel.callsignCache;
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> list.getCount() > 2));
        list.getAdapter().getView(2, null, list).performLongClick();
        app.idle();
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.station_details_qrz_info);
        settle(() -> info.getText().toString().contains("Pat Smith"));
        assertTrue(info.getText().toString().contains("EN34ab"));
        // The dialog's Ignored stations tab, and the callbook card once scrolled to, are within the
        // dialog's visible area.
        assertTrue(wholeOnScreen(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ignored stations")));
        View card = (View) info.getParent();
        card.requestRectangleOnScreen(new Rect(0, 0, card.getWidth(), card.getHeight()), true);
        app.runFor(Duration.ofMillis(100));
        assertTrue(wholeOnScreen(card));
        ShadowDialog.getLatestDialog().dismiss();

        View page = services();
        open(page, "Setup");
        EditText key = (EditText) find(page, "QRZ logbook API key");
        key.setText("WRONG-KEY");
        open(page, "Check key and enable");
        settle(() -> find(page, "QRZ Logbook was not enabled") != null);
        assertTrue(find(page, "QRZ Logbook was not enabled: QRZ key validation failed: API key validation is required.") != null);
        key.setText("ABCD-1234-EFGH-5678");
        open(page, "Check key and enable");
        settle(() -> find(page, "QRZ Logbook enabled for K1ABC · K1ABC main log") != null);

        logQso("W1AW");
        logQso("K2DEF");
        runJobsUntil(() -> app.servers.qrz.logbook("ABCD-1234-EFGH-5678").size() == 2);
        // Both were logged in the same minute, so the run may send them in either order.
        assertTrue(app.servers.qrz.logbook("ABCD-1234-EFGH-5678").stream().anyMatch(r -> "W1AW".equals(r.get("CALL"))));
        // The upload run leaves the book on: a QSO logged after it is uploaded too.
        logQso("N3GHI");
        runJobsUntil(() -> app.servers.qrz.logbook("ABCD-1234-EFGH-5678").size() == 3);
        // The LOGBOOK rows show the uploads' QRZ status, with no Retry.
        app.activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
        ListView logRows = ((View) app.activity.views.gridLabels.root).findViewWithTag("logbook-list");
        settle(() -> logRows.getCount() == 3 && logRows.getChildCount() > 0 && IntStream.range(0, logRows.getChildCount())
                .allMatch(i -> logRows.getChildAt(i) instanceof SwipeQsoRow
                        && ((SwipeQsoRow) logRows.getChildAt(i)).statusView.getText().toString().startsWith("QRZ: Accepted")));
        // A QSO logged elsewhere is brought in by the history import.
        long at = System.currentTimeMillis() - 3_600_000L;
        new RuntimeServiceHub(8).sendRequest("ABCD-1234-EFGH-5678", "INSERT", Map.of("ADIF",
                Clock.buildAdifRecord(new QsoRecord2("G4ABC", at, at + 60_000L, RadioMode.FT8, 7_074_000L, "IO91",
                        "-10", "-12", "K1ABC", MessageMode.NORMAL, "", "", "", "", false, false, "", "", "FN42", false))));
        View history = services();
        open(history, "History");
        open(history, "Import QRZ history");
        settle(() -> find(history, "QRZ history import complete: 4 remote QSOs checked, 1 added to the local log.") != null);
        assertTrue(app.activity.logbookManager.reloadLogView("test").stream().anyMatch(q -> "G4ABC".equals(q.callsign)));
        // The LOGBOOK page shows the upload's QRZ status on the top row, one of the three uploaded
        // QSOs (logged in the same minute, so in either order).
        app.activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
        ListView rows = ((View) app.activity.views.gridLabels.root).findViewWithTag("logbook-list");
        // The rows come with the background snapshot.
        settle(() -> rows.getCount() == 4 && rows.getChildAt(0) instanceof SwipeQsoRow
                && ((SwipeQsoRow) rows.getChildAt(0)).statusView.getText().toString().startsWith("QRZ: Present on QRZ"));
    }
}
