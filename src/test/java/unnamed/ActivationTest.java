package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import localservers.LocalServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import app.belleto.app.MainActivity;
import app.belleto.app.PotaCatalogDatabase;
import app.belleto.app.SotaCatalogDatabase;
import standins.StartedApp;

/**
 * Activations from the started screen: the start form from the ACTIVATION page (behind the rules
 * notice) and from an activation intent, End with its report, the POTA self-spot and QRT, and the
 * reference catalogues the form and the location map read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class ActivationTest {
    @Before
    public void freshCatalogs() {
        // The catalogue databases are one per process; each test's app has its own files.
        PotaCatalogDatabase.instance = null;
        SotaCatalogDatabase.instance = null;
    }

    /**
     * The start for a new operator, online, with what the stand-in servers are to hand out; its
     * callsign prompt is answered Later, which runs the startup pass (catalogues, spot polls). The
     * pass starts the UI performance monitor, which asks for every frame, so frames come only as
     * the clock moves on.
     */
    private static StartedApp start(Consumer<LocalServers> published) throws Exception {
        StartedApp.online();
        ShadowChoreographer.setPaused(true);
        StartedApp app = StartedApp.start(null);
        published.accept(app.servers);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.runFor(Duration.ofMillis(200));
        return app;
    }

    /** The ACTIVATION page's content, as the page builds it from the activation form. */
    private static FrameLayout activationPage(MainActivity activity) {
        QsoActionPanel form = (QsoActionPanel) activity.panels.activationDialog.onDone;
        form.dispose();
        form.helper = new FrameLayout(activity);
        form.refreshQueueList();
        return (FrameLayout) form.helper;
    }

    /** A finger tap on map at the marker of lat, lon, once the map has settled. */
    private static void tap(StartedApp app, MapView map, double lat, double lon) throws Exception {
        app.runFor(Duration.ofMillis(300));
        float[] marker = map.projectToScreen(lat, lon);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, marker[0], marker[1], 0));
        }
        app.idle();
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(found.size() - 1);
    }

    /** The start form of program from the page, with reference typed, started and its notice answered. */
    private static void startFromPage(StartedApp app, String program, String reference) throws Exception {
        app.activity.views.workspace.tabButtons.get(PageType.ACTIVATION).performClick();
        app.idle();
        FrameLayout page = (FrameLayout) app.activity.qsoActionPanel.helper;
        page.findViewWithTag("activity-start-" + program).performClick();
        app.idle();
        ((EditText) page.findViewWithTag("activation-primary-reference")).setText(reference);
        // The form fills the page above Start: its scroll area takes all but Start's row, and scrolled
        // down, its ADIF and upload rows are shown.
        app.runFor(Duration.ofMillis(100));
        View adif = page.findViewWithTag("pota-adif-comment");
        ViewGroup rows = (ViewGroup) adif.getParent();
        ScrollView scroll = (ScrollView) rows.getParent();
        ViewGroup form = (ViewGroup) scroll.getParent();
        assertEquals(form.getHeight() - form.getChildAt(1).getHeight(), scroll.getHeight());
        scroll.scrollTo(0, rows.getHeight());
        app.runFor(Duration.ofMillis(100));
        assertTrue(LogServicesTest.wholeOnScreen(adif) && LogServicesTest.wholeOnScreen(rows.getChildAt(rows.getChildCount() - 1)));
        withText(page, "Start").performClick();
        app.idle();
    }

    @Test
    public void anActivationStartsFromItsPageBehindTheRulesNoticeAndEndsWithItsReport() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString("qso_automation_level", "ASSISTED").commit();
        try (StartedApp app = start(servers -> { })) {
            MainActivity activity = app.activity;
            startFromPage(app, "pota", "us-0001");
            // With automation on, the rules notice comes first and the start waits for it.
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(notice).getMessage().toString().contains("POTA \u2014 Rules"));
            app.runFor(Duration.ofMillis(300));
            assertFalse(activity.activationStore.current().isActive());
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.activationStore.current().isActive()));
            Activation started = activity.activationStore.current();
            assertEquals("US-0001", ((ActivationReference) started.references.get(0)).reference);

            // A QSO added with the LOGBOOK page's manual QSO form is logged under the activation.
            activity.stationProfile.saveStation("k1abc", "fn42ab", "");
            activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.views.gridLabels.root instanceof View
                    && ((View) activity.views.gridLabels.root).findViewWithTag("logbook-add-qso") != null));
            ((View) activity.views.gridLabels.root).findViewWithTag("logbook-add-qso").performClick();
            app.idle();
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            for (String[] typed : new String[][] {{"Callsign", "N0CAL"}, {"Frequency (MHz)", "14.074"}}) {
                View caption = withText(form.getWindow().getDecorView(), typed[0]);
                ViewGroup column = (ViewGroup) caption.getParent();
                ((EditText) column.getChildAt(column.indexOfChild(caption) + 1)).setText(typed[1]);
            }
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> !activity.logbookManager.reloadLogView("test").isEmpty()));

            // The page now shows the activation; its End asks with the activation's report.
            activity.views.workspace.tabButtons.get(PageType.ACTIVATION).performClick();
            app.idle();
            FrameLayout page = (FrameLayout) activity.qsoActionPanel.helper;
            withText(page, "End POTA").performClick();
            app.idle();
            AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("POTA US-0001 \u00b7 1 logged QSOs\n1/0 QSOs/P2P QSOs \u00b7 UTC rollover 00:00\n"
                    + "Warning: this activation has not qualified yet.\n\n"
                    + "Ending is final. Starting again creates a new activation log.", shadowOf(end).getMessage().toString());
            end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> page.findViewWithTag("activity-start-pota") != null));
            assertTrue(page.findViewWithTag("activity-start-pota").isShown());
            // The strip says the activation ended, and its activity chip is back to Normal.
            app.idle();
            assertTrue(activity.views.gpsText.getText().toString(), activity.views.gpsText.getText().toString().startsWith("Activation ended: "));
            assertTrue(activity.views.statusText.getText().toString(), activity.views.statusText.getText().toString().contains("Normal"));
        }
    }

    /** The intent that opens the activation start form at a POTA park. */
    private static Intent parkIntent(String reference, String name) {
        return new Intent("app.belleto.app.action.OPEN_SELECTED_ACTIVATION_LOCATION")
                .putExtra("activation_primary_program", "POTA")
                .putExtra("activation_location_id", reference)
                .putExtra("activation_location_name", name)
                .putExtra("activation_latitude", 44.31)
                .putExtra("activation_longitude", -68.2)
                .putStringArrayListExtra("activation_references",
                        new ArrayList<>(List.of("POTA\u001f" + reference + "\u001f" + name)));
    }

    /** The reference in the start form that a shown dialog holds. */
    private static String shownReference() {
        EditText reference = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = dialog.getWindow().getDecorView().findViewWithTag("activation-primary-reference");
            if (found != null) {
                reference = (EditText) found;
            }
        }
        return reference.getText().toString();
    }

    @Test
    public void anActivationIntentOpensTheStartFormAtItsLocation() {
        Robolectric.buildActivity(MainActivity.class, parkIntent("US-0001", "Acadia National Park")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("US-0001", shownReference());
    }

    // The running app gets the intent as a new one.
    @Test
    public void anActivationIntentToTheRunningAppOpensTheStartForm() throws Exception {
        try (StartedApp app = start(servers -> { })) {
            app.controller.newIntent(parkIntent("US-0002", "Baxter State Park"));
            app.idle();
            assertEquals("US-0002", shownReference());
        }
    }

    /**
     * The radio's USB audio picked for RX and TX in the radio panel's spinners, the radio in
     * receive and the station saved (as the transmit tests connect it).
     */
    private static void connect(StartedApp app) throws Exception {
        MainActivity activity = app.activity;
        activity.stationProfile.saveStation("k1abc", "fn42ab", "");
        assertTrue(app.pickRadioAudio());
    }

    @Test
    public void potaSpotsGoOutAtTheFirstTransmissionAndOnSpotNowAndEndSendsTheQrt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = start(servers -> { })) {
            MainActivity activity = app.activity;
            connect(app);
            // Auto-spot is on by default in the form.
            startFromPage(app, "pota", "US-0001");
            assertTrue(app.runUntil(Duration.ofSeconds(5),
                    () -> "Armed \u00b7 waiting for first TX".equals(activity.potaSpotter.state.statusText)));
            // The page shown since the start shows the activation.
            View end = withText((View) activity.qsoActionPanel.helper, "End POTA");
            app.runFor(Duration.ofMillis(100));
            assertTrue(end.isShown() && end.getHeight() > 0);
            // It shows the spotter armed (Spot now waits for the first TX).
            assertTrue(withText((View) activity.qsoActionPanel.helper, "Automatic spotting: Armed").isShown());

            // A CQ called from the operating cards is the first transmission.
            ((ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
            withText(((MainView) activity.views.operatingCards.screenHost.controller.view).binding.operating.statusCards,
                    "Start CQ").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(40), () -> app.servers.pota.postedSpots().size() == 1));
            assertTrue(app.runUntil(Duration.ofSeconds(15), () -> app.radio.ptt.size() >= 2));
            // The activation's CQ template is played with the station's call and grid.
            assertTrue(decoded(app.radio.audio.played()).contains("~ CQ POTA K1ABC FN42"));
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> "Active".equals(activity.potaSpotter.client.spotStatus().statusText)));
            View spotNow = withText(activationPage(activity), "Spot now");
            assertTrue(spotNow.isEnabled());
            spotNow.performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> app.servers.pota.postedSpots().size() == 2));

            // End while the CQ still runs, between its transmissions, is refused and the activation stays;
            // Stop CQ on the operating cards lets End go on.
            assertTrue(app.runUntil(Duration.ofSeconds(15), () -> !activity.txController.isBusy()));
            withText(activationPage(activity), "End POTA").performClick();
            app.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.runFor(Duration.ofMillis(200));
            assertEquals("Stop CQ before ending the activation.", activity.views.gpsText.getText().toString());
            assertTrue(activity.activationStore.current().isActive());
            ((ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
            withText(((MainView) activity.views.operatingCards.screenHost.controller.view).binding.operating.statusCards,
                    "Stop CQ").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> !activity.txCoordinator.worker.isWorkerAlive()));
            withText(activationPage(activity), "End POTA").performClick();
            app.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> app.servers.pota.postedSpots().size() == 3));
            List<JSONObject> posted = app.servers.pota.postedSpots();
            for (JSONObject spot : posted) {
                assertEquals("K1ABC", spot.getString("activator"));
                assertEquals("US-0001", spot.getString("reference"));
                assertEquals("14074", spot.getString("frequency"));
            }
            assertEquals("QRT", posted.get(2).getString("comments"));
            // After End the plain CQ template is back.
            int keyed = app.radio.ptt.size();
            int played = app.radio.audio.played().length;
            ((ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
            withText(((MainView) activity.views.operatingCards.screenHost.controller.view).binding.operating.statusCards,
                    "Start CQ").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(40), () -> app.radio.ptt.size() >= keyed + 2));
            short[] cq = app.radio.audio.played();
            assertTrue(decoded(Arrays.copyOfRange(cq, played, cq.length))
                    .contains("~ CQ K1ABC FN42"));
        }
    }

    /** What the app's own decoder hears in played audio (its class is not public). */
    private static String decoded(short[] pcm) throws Exception {
        Method decode = Class.forName("app.belleto.app.NativeDecoder")
                .getMethod("decodePcm", short[].class, int.class, int.class);
        decode.setAccessible(true);
        return (String) decode.invoke(null, pcm, 48_000, FtMode.FT8.nativeId);
    }

    @Test
    public void aQsoMadeDuringAnActivationIsLoggedUnderItsReference() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString("qso_automation_level", "ASSISTED").commit();
        try (StartedApp app = start(servers -> { })) {
            MainActivity activity = app.activity;
            connect(app);
            startFromPage(app, "pota", "US-0001");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.activationStore.current().isActive()));

            // The hunter answers a decoded CQ from the operating cards and the station's R-report
            // carries the QSO to RR73 (as the transmit tests run it).
            activity.components.decodeQueue.startDecoding();
            app.radio.audio.schedule("0 FT8 1200 -8 CQ W9XYZ EN34");
            assertTrue(app.runUntil(Duration.ofSeconds(32), () -> activity.queue.getCallTarget("W9XYZ") != null));
            ((ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
            withText(((MainView) activity.views.operatingCards.screenHost.controller.view).binding.operating.statusCards,
                    "Start hunting").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(35), () -> app.radio.ptt.size() >= 2));
            app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ R-12");
            List<QsoRecord2> logged = new ArrayList<>();
            assertTrue(app.runUntil(Duration.ofSeconds(50), () -> {
                logged.clear();
                logged.addAll(activity.logbookManager.reloadLogView("test"));
                return !logged.isEmpty();
            }));
            QsoRecord2 qso = logged.get(0);
            assertEquals("W9XYZ", qso.callsign);
            assertEquals(ProgramId.POTA, qso.primaryProgram);
            assertEquals("US-0001", qso.myActivityReference);

            // End's report counts it (once the radio is back in receive, as End asks).
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> activity.radioSession.getMode() == ConnectionState.RX
                    && !((TxAudioHost) activity.components.txHost).isBusy()));
            withText(activationPage(activity), "End POTA").performClick();
            app.idle();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .startsWith("POTA US-0001 \u00b7 1 logged QSOs\n"));
        }
    }

    private static void publishCatalogues(LocalServers servers) {
        servers.documents.put("https://pota.app/all_parks_ext.csv", "text/csv",
                "\"reference\",\"name\",\"active\",\"entityId\",\"locationDesc\",\"latitude\",\"longitude\",\"grid\"\n"
                + "\"US-0001\",\"Acadia National Park\",\"1\",\"291\",\"US-ME\",\"44.31\",\"-68.2034\",\"FN54vh\"\n"
                + "\"US-0002\",\"Baxter State Park\",\"1\",\"291\",\"US-ME\",\"45.9\",\"-68.9\",\"FN55\"\n");
        servers.documents.put("https://storage.sota.org.uk/summitslist.csv", "text/csv",
                "SOTA Summits List (Date=01/01/2026)\nSummitCode,AssociationName,RegionName,SummitName,AltM,AltFt,GridRef1,"
                + "GridRef2,Longitude,Latitude,Points,BonusPoints,ValidFrom,ValidTo,ActivationCount,ActivationDate,"
                + "ActivationCall\nW1/HA-001,USA (W1),Hancock,Cadillac Mountain,466,1529,-68.2,44.35,-68.2245,44.3526,"
                + "2,0,01/01/2010,31/12/2099,10,01/01/2024,K1ABC\nW1/HA-002,USA (W1),Hancock,Sargent Mountain,419,1373,"
                + "-68.26,44.33,-68.2636,44.334,2,0,01/01/2010,31/12/2099,3,01/01/2024,K1ABC\n");
        servers.documents.put("https://wwff.co/wwff-data/wwff_directory.csv", "text/csv",
                "reference,status,name,continent,program,dxcc,state,county,iota,dateApproved,latitude,longitude,"
                + "c12,c13,c14,c15,c16,c17,c18,c19,c20,iaruLocator,region\n"
                + "KFF-0001,active,Acadia,NA,KFF,K,ME,,,2012-01-01,44.33,-68.25,,,,,,,,,,FN54,Maine\n");
        servers.documents.put("https://api.wwbota.org/bunkers/?format=CSV", "text/csv",
                "SCHEME,DXCC,REFERENCE,NAME,TYPE,LAT,LONG,LOCATOR\nB/W,K,B/W-0001,Fort Knox,Fort,44.56,-68.8,FN54\n");
    }

    private static int cached(MainActivity activity, ProgramId program) {
        return ((CatalogAdapter) activity.catalog.registry.entries.get(program)).snapshot().count;
    }

    @Test
    public void theCataloguesAreDownloadedKeptAndReadByTheFormAndAnUnchangedOneIsNotReadAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (StartedApp app = start(ActivationTest::publishCatalogues)) {
            MainActivity activity = app.activity;
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> cached(activity, ProgramId.POTA) == 2
                    && cached(activity, ProgramId.SOTA) == 2 && cached(activity, ProgramId.WWFF) == 1
                    && cached(activity, ProgramId.WWBOTA) == 1));
            assertTrue(app.servers.documents.served.containsAll(List.of("200 pota.app/all_parks_ext.csv",
                    "200 storage.sota.org.uk/summitslist.csv", "200 wwff.co/wwff-data/wwff_directory.csv",
                    "200 api.wwbota.org/bunkers/?format=CSV")));

            // A GNSS fix that comes while the POTA form is open reaches it; the form counts the saved
            // parks and lists the nearest, and the one picked fills its reference.
            FrameLayout page = activationPage(activity);
            page.findViewWithTag("activity-start-pota").performClick();
            app.idle();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(44.35);
            fix.setLongitude(-68.21);
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            app.idle();
            assertEquals("2 cached locations \u00b7 available offline.", ((TextView) withText(page, "cached locations")).getText().toString());
            page.findViewWithTag("pota-nearby-parks").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
            ListView nearby = ShadowAlertDialog.getLatestAlertDialog().getListView();
            assertTrue(nearby.getAdapter().getItem(0).toString().startsWith("Acadia National Park\nUS-0001 \u00b7 "));
            shadowOf(nearby).performItemClick(0);
            app.idle();
            assertEquals("US-0001", ((EditText) page.findViewWithTag("activation-primary-reference")).getText().toString());
            // A searched park is shown on the map; a tap on its marker opens its location, whose pick
            // fills the reference.
            ((EditText) page.findViewWithTag("activation-primary-reference")).setText("Baxter");
            page.findViewWithTag("pota-search-locations").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> ShadowDialog.getLatestDialog().getWindow()
                    .getDecorView().findViewWithTag("activation-location-results-map") != null));
            MapView map = (MapView) ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewWithTag("activation-location-results-map");
            tap(app, map, 45.9, -68.9);
            View use = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("activation-location-use");
            assertTrue(use.isShown());
            use.performClick();
            app.idle();
            assertEquals("US-0002", ((EditText) page.findViewWithTag("activation-primary-reference")).getText().toString());
            // The SOTA form's nearby list names each summit by its own reference.
            page = activationPage(activity);
            page.findViewWithTag("activity-start-sota").performClick();
            app.idle();
            AlertDialog parks = ShadowAlertDialog.getLatestAlertDialog();
            page.findViewWithTag("sota-nearby-summits").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> ShadowAlertDialog.getLatestAlertDialog() != parks));
            nearby = ShadowAlertDialog.getLatestAlertDialog().getListView();
            assertTrue(nearby.getAdapter().getItem(1).toString().startsWith("Sargent Mountain/USA (W1)\nW1/HA-002 \u00b7 "));

            // The location map shows the saved locations around the fix.
            page = activationPage(activity);
            page.findViewWithTag("activity-find-location").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> ShadowDialog.getLatestDialog().getWindow()
                    .getDecorView().findViewWithTag("activation-location-results-map") != null));
            // A tap on Acadia's marker offers its programs with their references; the pick starts
            // that program's form with its reference.
            map = (MapView) ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewWithTag("activation-location-results-map");
            tap(app, map, 44.31, -68.2034);
            nearby = ShadowAlertDialog.getLatestAlertDialog().getListView();
            assertEquals("POTA\nUS-0001", nearby.getAdapter().getItem(0).toString());
            shadowOf(nearby).performItemClick(0);
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("activation-location-use").performClick();
            app.idle();
            assertEquals("US-0001", ((EditText) page.findViewWithTag("activation-primary-reference")).getText().toString());
        }

        // Stored two days ago, the park catalogue is asked for again with its validators and,
        // unchanged, kept as it is.
        CatalogRepository stored = new CatalogRepository(RuntimeEnvironment.getApplication(), 0);
        ActivityWindow kept = stored.lastQsoLogActivity();
        Clock.clock = () -> System.currentTimeMillis() - 2 * 86_400_000L;
        try {
            stored.insertSessionEntries(stored.loadCurrentEntries(), Clock.nowMillis(), kept.name, kept.label);
        } finally {
            Clock.clock = Clock.defaultClock;
        }
        try (StartedApp app = start(ActivationTest::publishCatalogues)) {
            assertTrue(app.runUntil(Duration.ofSeconds(10),
                    () -> app.servers.documents.served.contains("304 pota.app/all_parks_ext.csv")));
            assertFalse(app.servers.documents.served.contains("200 pota.app/all_parks_ext.csv"));
            assertEquals(2, cached(app.activity, ProgramId.POTA));
        }
    }
}
