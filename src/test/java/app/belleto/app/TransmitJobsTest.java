package app.belleto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standins.StartedApp;
import unnamed.BelletoUtils;
import unnamed.Clock;
import unnamed.ClockController;
import unnamed.ConnectionState;
import unnamed.FtMode;
import unnamed.Hunter;
import unnamed.LocalBook;
import unnamed.MainView;
import unnamed.MessageType;
import unnamed.OperatorDao;
import unnamed.OperatorId;
import unnamed.PageType;
import unnamed.QsoRecord2;
import unnamed.QueueEntry;
import unnamed.RadioQso;
import unnamed.SpotEntry;

/**
 * Transmitting from the operating screen with the stand-in IC-7300 connected and in receive: the
 * operating cards' controls, a CQ called from the CQ button, and a CQ answered from the hunter's
 * button and carried through to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitJobsTest {
    private StartedApp app;
    private MainActivity activity;

    @After
    public void close() {
        if (app != null) {
            app.close();
        }
        // The next test's process makes its own clock for its own boot.
        ClockController.processClock = null;
    }

    /**
     * The started app with the operator's station saved, the radio's USB audio picked for RX and
     * TX and the radio in receive; the TX audio offset is 1500 Hz, as the offset control sets it.
     */
    private void startConnected(String call, String grid) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = StartedApp.start(null);
        activity = app.activity;
        activity.stationProfile.saveStation(call, grid, "");
        assertTrue(app.pickRadioAudio());
        ((MainPanelController) activity.ui.panel).setTxOffset(1500);
        app.idle();
    }

    /**
     * As startConnected, with location allowed and the GPS on but no fix to come; the callsign is
     * then saved in the setup dialog a new user answers, 8 to 12 s into a slot: the start goes on
     * and searches for GPS, and the search times out 45 s (three slots) later.
     */
    private void startSearchingGps() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startConnected("k1abc", "fn42ab");
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        app.runUntil(Duration.ofSeconds(15), () -> Clock.nowMillis() % 15_000 > 8_000 && Clock.nowMillis() % 15_000 < 12_000);
        find(setup.getWindow().getDecorView(), EditText.class, e -> true).setText("K1ABC");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** The buttons shown on the operating cards, by their text. */
    private List<Button> cardButtons() {
        List<Button> buttons = new ArrayList<>();
        collect(((MainView) activity.views.operatingCards.screenHost.controller.view).binding.operating.statusCards,
                buttons);
        return buttons;
    }

    private static void collect(View view, List<Button> buttons) {
        if (view instanceof Button && view.isShown()) {
            buttons.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    private Button cardButton(String textStart) {
        for (Button button : cardButtons()) {
            if (button.getText().toString().startsWith(textStart)) {
                return button;
            }
        }
        throw new AssertionError("no '" + textStart + "' on the operating cards: " + texts(cardButtons()));
    }

    /** The first view of this type under root that passes which. */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> which) {
        if (type.isInstance(root) && which.test(type.cast(root))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, which);
            if (found != null) return found;
        }
        return null;
    }

    /** The decode list's rows (the two header rows before them), by their message. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            SpotEntry row = (SpotEntry) list.getItemAtPosition(i);
            if (row.spot != null) rows.add(row.spot.message);
        }
        return rows;
    }

    private static List<String> texts(List<Button> buttons) {
        List<String> texts = new ArrayList<>();
        for (TextView button : buttons) {
            texts.add(button.getText().toString());
        }
        return texts;
    }

    /** The CI-V frames the radio was sent with this command byte, e.g. 0x15 for a meter read. */
    private int framesSent(int command) {
        byte[] wire = app.radio.wire.toByteArray();
        int frames = 0;
        for (int i = 0; i + 4 < wire.length; i++) {
            if ((wire[i] & 0xff) == 0xFE && (wire[i + 1] & 0xff) == 0xFE && (wire[i + 4] & 0xff) == command) {
                frames++;
            }
        }
        return frames;
    }

    // The operating cards are on the screen with the radio connected: the CQ button offers Start
    // CQ (with the time to its slot) and the hunter's button is there.
    @Test
    public void theOperatingCardsOfferCqAndTheHunter() throws Exception {
        startConnected("k1abc", "fn42ab");
        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
        assertTrue(cardButton("Start CQ").isEnabled());
        assertTrue(cardButton(activity.getString(R.string.hunter_start)).isEnabled());
    }

    // Call CQ from its button: at the operator's slot the radio is keyed over CAT, the CQ frame is
    // played on its USB audio (it decodes back to the CQ message), the TX meter and SWR are read
    // while keyed, PTT is released and the radio is back in receive. On a 360x640 dp phone the
    // strip leaves Stop CQ reachable, and it stops the CQ.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void callCqKeysTheRadioPlaysTheFrameAndReturnsToReceive() throws Exception {
        startConnected("k1abc", "fn42ab");
        // A decoded window is shown first; then the CQ slot and message are picked, typed and saved
        // in the STATION page's Exchange section.
        activity.components.decodeQueue.startDecoding();
        app.radio.audio.schedule("0 FT8 1200 -8 CQ W9XYZ EN34");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> rows((ListView) activity.ui.decodePanel.callsignCache).contains("CQ W9XYZ EN34")));
        activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
        app.runFor(Duration.ofMillis(200));
        ViewGroup page = activity.views.workspace.container;
        String exchange = activity.getString(R.string.workspace_exchange);
        find(page, Button.class, b -> exchange.contentEquals(b.getText())).performClick();
        app.idle();
        find(page, EditText.class, e -> e.isShown() && e.getText().toString().startsWith("CQ ")).setText("CQ POTA {CALL} {GRID}");
        // The operator's TX slot is the next one that starts at least 4 s from now.
        OperatorId slot = BelletoUtils.parityOf(Math.floorDiv(Clock.nowMillis() + 4_000L, FtMode.FT8.slotMs) + 1);
        find(page, Spinner.class, View::isShown).setSelection(slot.ordinal());
        page.findViewWithTag("workspace-save-settings").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(5), () -> !activity.views.mapController.busy));
        activity.views.workspace.tabButtons.get(PageType.OPERATE).performClick();
        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();

        cardButton("Start CQ").performClick();

        assertTrue(app.runUntil(Duration.ofSeconds(40),
                () -> app.radio.ptt.size() >= 2 && activity.radioSession.getMode() == ConnectionState.RX));
        // With the CQ's TX note in the strip, Stop CQ and the page tabs are still on the screen, and
        // Stop CQ tapped there stops the CQ.
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.views.gpsText.getText().toString().contains("TX: CQ POTA K1ABC FN42")));
        app.idle();
        Button stop = shownCardButton("Stop CQ");
        assertTrue(inWindow(stop) && inWindow(activity.views.workspace.tabButtons.get(PageType.OPERATE)));
        stop.performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(20), () -> texts(cardButtons()).stream().anyMatch(t -> t.startsWith("Start CQ"))));
        assertEquals(2, app.radio.ptt.size());
        assertEquals(1, app.radio.ptt.get(0)[1]);
        assertEquals(0, app.radio.ptt.get(1)[1]);
        // Keyed just ahead of the slot's start (its audio starts inside it).
        assertEquals(slot, BelletoUtils.parityOf(Math.floorDiv(app.radio.ptt.get(0)[0] + 1_000L, FtMode.FT8.slotMs)));
        assertTrue(NativeDecoder.decodePcm(app.radio.audio.played(), 48_000, FtMode.FT8.nativeId)
                .contains("~ CQ POTA K1ABC FN42"));
        // The Po and SWR meters (CI-V 15 11 and 15 12) were read while keyed.
        assertTrue(framesSent(0x15) > 2);
    }

    /** Whether view is shown with a size, wholly inside the window's height. */
    private static boolean inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() && view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight();
    }

    /** The shown card button whose text starts with textStart, once it is laid out with a size. */
    private Button shownCardButton(String textStart) throws InterruptedException {
        assertTrue(texts(cardButtons()).toString(), app.runUntil(Duration.ofSeconds(10), () -> texts(cardButtons()).stream().anyMatch(t -> t.startsWith(textStart))));
        Button button = cardButton(textStart);
        assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        return button;
    }

    // A station answering our CQ from the operating cards' Start CQ is worked: our report goes out
    // at the next slot, its R-report is answered with RR73, its 73 ends the QSO, and the QSO is on
    // the LOGBOOK page.
    @Test
    public void aCallerToOurCqIsAnsweredAndLogged() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.components.decodeQueue.startDecoding();
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= 2));
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC W9XYZ EN52");
        // The CQ card counts the CQ sent.
        View cards = ((MainView) activity.views.operatingCards.screenHost.controller.view).binding.operating.statusCards;
        assertTrue(app.runUntil(Duration.ofSeconds(15), () -> find(cards, TextView.class, t -> t.getText().toString().equals("Call 1/20")) != null));
        assertTrue(app.runUntil(Duration.ofSeconds(45), () -> app.radio.ptt.size() >= 4));
        // The card's follow-up list counts the caller.
        assertTrue(app.runUntil(Duration.ofSeconds(5), () -> find(cards, TextView.class, t -> t.getText().toString().equals("Candidates (1)")) != null));
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC W9XYZ R-12");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> app.radio.ptt.size() >= 6));
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC W9XYZ 73");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> {
            synchronized (activity.queue) {
                RadioQso heard = activity.queue.entriesByCall.get("W9XYZ");
                return heard != null && heard.mode == MessageType.SEVENTY_THREE;
            }
        }));
        activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
        ListView log = ((View) activity.views.gridLabels.root).findViewWithTag("logbook-list");
        assertTrue(app.runUntil(Duration.ofSeconds(30), () -> log.getCount() > 0 && log.getItemAtPosition(0) != null));
        QsoRecord2 qso = (QsoRecord2) log.getItemAtPosition(0);
        assertEquals(List.of("W9XYZ", "-10", "-12", "EN52"), List.of(qso.callsign, qso.rstSent, qso.rstReceived, qso.gridSquare));
        // Stop QSO on the OPERATE page ends the QSO: Start CQ is offered again and keys the next CQ.
        activity.views.workspace.tabButtons.get(PageType.OPERATE).performClick();
        shownCardButton(activity.getString(R.string.stop_qso)).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(2), () -> activity.views.gpsText.getText().toString().equals("QSO ended.")));
        int keyed = app.radio.ptt.size();
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= keyed + 2));
        // Stop QSO tapped while our report to the next caller is keyed unkeys the radio, and it
        // stays in receive.
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC VE3ABC FN03");
        assertTrue(app.runUntil(Duration.ofSeconds(45), () -> app.radio.ptt.size() >= keyed + 3));
        app.runFor(Duration.ofSeconds(4));
        shownCardButton(activity.getString(R.string.stop_qso)).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(3), () -> !app.radio.keyed()));
        app.runFor(Duration.ofSeconds(15));
        assertTrue(!app.radio.keyed() && activity.radioSession.getMode() == ConnectionState.RX);
        // Start CQ then keys two CQ cycles in a row, and a caller after the second is answered
        // (not VE3ABC, still queued from the stopped QSO).
        int stopped = app.radio.ptt.size();
        shownCardButton("Start CQ").performClick();
        for (int cycle = 1; cycle <= 2; cycle++) {
            int played = app.radio.audio.played().length, ptt = stopped + 2 * cycle;
            assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= ptt));
            short[] cq = app.radio.audio.played();
            assertTrue(NativeDecoder.decodePcm(Arrays.copyOfRange(cq, played, cq.length), 48_000, FtMode.FT8.nativeId)
                    .contains("~ CQ K1ABC FN42"));
        }
        int played = app.radio.audio.played().length;
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC N2XYZ FN20");
        assertTrue(app.runUntil(Duration.ofSeconds(45), () -> app.radio.ptt.size() >= stopped + 6));
        short[] report = app.radio.audio.played();
        assertTrue(NativeDecoder.decodePcm(Arrays.copyOfRange(report, played, report.length), 48_000, FtMode.FT8.nativeId)
                .contains("~ N2XYZ K1ABC -10"));
    }

    // A CQ running when the GPS search times out (location allowed, no fix) keys its next frame
    // and answers a caller after it: the search's end redraws the mode in force, no mode change.
    // Called in the slots of the search's start, the CQ holds the transmitter for its next frame
    // when the timeout falls.
    @Test
    public void aCqRunningWhenTheGpsSearchTimesOutKeysOnAndAnswersACaller() throws Exception {
        startSearchingGps();
        long searching = Clock.nowMillis();
        activity.views.slotSpinner.setSelection(BelletoUtils.parityOf(Math.floorDiv(searching, FtMode.FT8.slotMs)).ordinal());
        shownCardButton("Start CQ").performClick();
        app.runUntil(Duration.ofSeconds(50), () -> Clock.nowMillis() > searching + 45_500);
        // The next frame keys and is released (after the one keyed now, if one is).
        int keyed = app.radio.ptt.size();
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> app.radio.ptt.size() >= (keyed + 3) / 2 * 2));
        int called = app.radio.ptt.size();
        int played = app.radio.audio.played().length;
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC W9XYZ EN52");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> app.radio.ptt.size() >= called + 2));
        short[] sent = app.radio.audio.played();
        assertTrue(NativeDecoder.decodePcm(Arrays.copyOfRange(sent, played, sent.length), 48_000, FtMode.FT8.nativeId)
                .contains("~ W9XYZ K1ABC -10"));
    }

    // With no callsign saved, the CQ button is held and says why.
    @Test
    public void startCqIsBlockedWithoutACallsign() throws Exception {
        startConnected("", "fn42ab");
        assertTrue(!shownCardButton("CQ blocked \u00b7 no station callsign").isEnabled());
    }

    // Stop CQ pressed while the CQ is keyed: the CQ button reads Stopping… until the run has
    // ended, then offers Start CQ again. Stopped while it waits for its slot (the radio reserved,
    // nothing keyed), a run lets go of the radio, and Start CQ tapped then keys at the operator's
    // next slot; so does a QSO with a caller stopped while its report waits for its slot. After
    // the 40m band chip is picked, Start CQ keys the CQ on 7.074 in its slot.
    @Test
    public void stopCqShowsStoppingUntilTheRunHasEnded() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.components.decodeQueue.startDecoding();
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= 1));
        shownCardButton("Stop CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(5), () -> texts(cardButtons()).contains("Stopping\u2026")));
        assertTrue(app.runUntil(Duration.ofSeconds(20), () -> texts(cardButtons()).stream().anyMatch(t -> t.startsWith("Start CQ"))));
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.radioSession.getMode() == ConnectionState.TX_RESERVED));
        shownCardButton("Stop CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> texts(cardButtons()).stream().anyMatch(t -> t.startsWith("Start CQ"))));
        // Back in receive as a CQ's end leaves it: verified over CAT, so the next reserve is granted.
        assertEquals("RX (CQ TX returned to RX)", activity.radioSession.describe());
        OperatorId slot = BelletoUtils.parityOf(Math.floorDiv(Clock.nowMillis() + 4_000L, FtMode.FT8.slotMs) + 1);
        activity.views.slotSpinner.setSelection(slot.ordinal());
        int keyed = app.radio.ptt.size();
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(25), () -> app.radio.ptt.size() > keyed));
        assertEquals(slot, BelletoUtils.parityOf(Math.floorDiv(app.radio.ptt.get(keyed)[0] + 1_000L, FtMode.FT8.slotMs)));
        // Stop QSO tapped while our report to a caller waits for its slot (the radio reserved for
        // it): nothing keys, receive goes on (a CQ heard then is listed) and Start CQ keys again.
        assertTrue(app.runUntil(Duration.ofSeconds(20), () -> app.radio.ptt.size() >= keyed + 2));
        app.radio.audio.schedule("0 FT8 1500 -10 K1ABC K9ZZZ EN52");
        assertTrue(app.runUntil(Duration.ofSeconds(45), () -> activity.radioSession.describe().startsWith("TX_RESERVED (QSO")));
        app.runFor(Duration.ofMillis(300));
        shownCardButton(activity.getString(R.string.stop_qso)).performClick();
        int stopped = app.radio.ptt.size();
        app.radio.audio.schedule("0 FT8 1800 -12 CQ W9XYZ EN34");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> rows((ListView) activity.ui.decodePanel.callsignCache).contains("CQ W9XYZ EN34")));
        assertEquals(stopped, app.radio.ptt.size());
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() > stopped));
        shownCardButton("Stop CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> texts(cardButtons()).stream().anyMatch(t -> t.startsWith("Start CQ"))));
        activity.views.lockText.performClick();
        AlertDialog bands = (AlertDialog) ShadowDialog.getLatestDialog();
        int b40 = 0;
        while (!"40m".equals(bands.getListView().getItemAtPosition(b40))) b40++;
        shadowOf(bands).clickOnItem(b40);
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> "7.074".equals(activity.views.gridText.getText().toString())));
        slot = BelletoUtils.parityOf(Math.floorDiv(Clock.nowMillis() + 4_000L, FtMode.FT8.slotMs) + 1);
        activity.views.slotSpinner.setSelection(slot.ordinal());
        int keyed40 = app.radio.ptt.size();
        int played = app.radio.audio.played().length;
        shownCardButton("Start CQ").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(40), () -> app.radio.ptt.size() >= keyed40 + 2));
        assertEquals(slot, BelletoUtils.parityOf(Math.floorDiv(app.radio.ptt.get(keyed40)[0] + 1_000L, FtMode.FT8.slotMs)));
        assertEquals(7_074_000L, activity.radioSession.frequency);
        assertArrayEquals(new int[] {0x00, 0x40, 0x07, 0x07, 0x00}, app.radio.value(0x03));
        short[] cq = app.radio.audio.played();
        assertTrue(NativeDecoder.decodePcm(Arrays.copyOfRange(cq, played, cq.length), 48_000, FtMode.FT8.nativeId)
                .contains("~ CQ K1ABC FN42"));
    }

    // At the default (Manual) level the hunter's button, once confirmed, starts the hunter, which
    // answers the decoded CQ with a whole frame and works the station to the log; started again
    // for the next CQ, Stop hunting stops it. Confirmed 3 s into the reply's slot, the call waits
    // for the next slot of its parity, and the GPS search's timeout falling meanwhile (location
    // allowed, no fix) leaves it alone.
    @Test
    public void theHunterStartsAtTheDefaultLevel() throws Exception {
        startSearchingGps();
        activity.components.decodeQueue.startDecoding();
        app.radio.audio.schedule("0 FT8 1200 -8 CQ W9XYZ EN34");
        assertTrue(app.runUntil(Duration.ofSeconds(32), () -> activity.queue.getCallTarget("W9XYZ") != null));
        app.runUntil(Duration.ofSeconds(8), () -> Clock.nowMillis() % 15_000 > 3_000 && Clock.nowMillis() % 15_000 < 10_000);
        shownCardButton(activity.getString(R.string.hunter_start)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(45), () -> app.radio.ptt.size() >= 2));
        assertTrue(NativeDecoder.decodePcm(app.radio.audio.played(), 48_000, FtMode.FT8.nativeId)
                .contains("~ W9XYZ K1ABC -08"));
        app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ R-12");
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= 4));
        app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ 73");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> activity.logbookManager.reloadLogView("test").size() == 1));
        app.radio.audio.schedule("0 FT8 1700 -10 CQ VE3ABC FN03");
        assertTrue(app.runUntil(Duration.ofSeconds(32), () -> activity.queue.getCallTarget("VE3ABC") != null));
        shownCardButton(activity.getString(R.string.hunter_start)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(35), app.radio::keyed));
        // Stop hunting on the Auto Hunt card, tapped 4 s into the keyed call, ends the hunt: the
        // radio is unkeyed and back in receive, nothing keys after it, and the card offers the
        // hunter's start again.
        app.runFor(Duration.ofSeconds(4));
        shownCardButton(activity.getString(R.string.hunter_stop)).performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(3), () -> !app.radio.keyed()));
        int keyed = app.radio.ptt.size();
        app.runFor(Duration.ofSeconds(35));
        assertTrue(!((Hunter) activity.controllers.hunter).running && app.radio.ptt.size() == keyed
                && activity.radioSession.getMode() == ConnectionState.RX);
        shownCardButton(activity.getString(R.string.hunter_start));
    }

    // The hunter answers a decoded CQ from its button at the next slot; the station's replies from
    // the radio's audio carry the QSO through the reports, RR73 and 73. The QSO is logged with
    // the exchange and queued for the services (here the enabled QRZ logbook); at the assisted
    // level the hunter stops after it and nothing is keyed (the completion hand-off resumes CQ
    // only at FULL, on a reply with no previous decode).
    @Test
    public void theHunterAnswersADecodedCqAndTheQsoIsLogged() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.preferences.edit().putString("qso_automation_level", "ASSISTED").commit();
        OperatorDao operatorLog = OperatorDataDatabase.getInstance(activity).operatorDao();
        operatorLog.saveBook(new LocalBook("book-1", "K1ABC", "K1ABC main log", "", "", true, true, 0L, 0L, 0L));
        activity.components.decodeQueue.startDecoding();
        app.radio.audio.schedule("0 FT8 1200 -8 CQ W9XYZ EN34");
        assertTrue(app.runUntil(Duration.ofSeconds(32), () -> activity.queue.getCallTarget("W9XYZ") != null));

        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
        cardButton(activity.getString(R.string.hunter_start)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Our report goes out in the next slot; once PTT is released the station answers it in
        // the slot after; our RR73 goes out in the slot after that, and the station's 73 ends it.
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> app.radio.ptt.size() >= 2));
        app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ R-12");
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= 4));
        app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ 73");
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> {
            synchronized (activity.queue) {
                RadioQso heard = activity.queue.entriesByCall.get("W9XYZ");
                return heard != null && heard.mode == MessageType.SEVENTY_THREE;
            }
        }));
        List<QsoRecord2> logged = activity.logbookManager.reloadLogView("test");
        assertEquals(1, logged.size());
        QsoRecord2 qso = logged.get(0);
        assertEquals("W9XYZ", qso.callsign);
        assertEquals("-08", qso.rstSent);
        assertEquals("-12", qso.rstReceived);
        assertEquals("EN34", qso.gridSquare);
        // Queued for the QRZ logbook: its upload waits for the service's credentials.
        assertTrue(app.runUntil(Duration.ofSeconds(5), () -> operatorLog.findSyncRecord(qso.recordId, "book-1") != null));
        assertEquals("PENDING", operatorLog.findSyncRecord(qso.recordId, "book-1").state);
        // The hunter's per-window step lets go of the logged station and, at the assisted level,
        // stops after it; two keyings, each released, and none after the 73.
        Hunter hunter = (Hunter) activity.controllers.hunter;
        assertTrue(app.runUntil(Duration.ofSeconds(20), () -> !hunter.running));
        assertEquals(9, hunter.stopReason);
        assertEquals(4, app.radio.ptt.size());
        // With the hunter stopped, its QSO queue button shows the QSO queue, with no station worked.
        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
        cardButton(activity.getString(R.string.qso_queue)).performClick();
        app.idle();
        assertEquals(activity.getString(R.string.qso_queue),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // A tap on a decoded CQ's row on the screen answers it: the reply keys in the next slot of
    // the other parity and the radio plays the whole frame (it decodes back to the reply).
    @Test
    @Config(qualifiers = "w411dp-h914dp")
    public void aTappedCqRowIsAnsweredWithAWholeFrame() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.components.decodeQueue.startDecoding();
        app.radio.audio.schedule("0 FT8 1200 -8 CQ W9XYZ EN34\n1 FT8 1800 -12 CQ K9ZZZ EN52");
        ListView list = (ListView) activity.ui.decodePanel.callsignCache;
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> rows(list).contains("CQ W9XYZ EN34")));
        // Tapped late in the reply's slot, the frame waits for the next slot of its parity, in
        // receive (a CQ heard meanwhile is listed) until shortly before it.
        app.runUntil(Duration.ofSeconds(15), () -> Clock.nowMillis() % 15_000 > 2_000 && Clock.nowMillis() % 15_000 < 2_500);
        ReceiveFromScreenTest.shownRow(app, list, "CQ W9XYZ EN34").performClick();
        assertTrue(app.runUntil(Duration.ofSeconds(20), () -> rows(list).contains("CQ K9ZZZ EN52")));
        assertEquals(ConnectionState.RX, activity.radioSession.getMode());
        assertTrue(app.runUntil(Duration.ofSeconds(15), () -> activity.radioSession.getMode() == ConnectionState.TX_RESERVED)
                && Clock.nowMillis() % 15_000 > 12_000);
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> app.radio.ptt.size() >= 2));
        activity.txCoordinator.stopTransmit("test finished", false);
        assertTrue(NativeDecoder.decodePcm(app.radio.audio.played(), 48_000, FtMode.FT8.nativeId)
                .contains("~ W9XYZ K1ABC FN42"));
    }

    // A station ignored from its decode row (long press, station details, Ignore, 15 minutes) is
    // no longer answered: its row is dimmed, a tap on it works no QSO, the hunter passes it over,
    // and the QSO queue, opened from the hunter's status, lists the other callers without it.
    @Test
    public void anIgnoredStationIsNotAnsweredAndTheQsoQueueListsTheOthers() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.preferences.edit().putString("qso_automation_level", "ASSISTED").commit();
        activity.components.decodeQueue.startDecoding();
        app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ EN34\n0 FT8 1700 -10 K1ABC VE3ABC FN03\n"
                + "0 FT8 2100 -12 K1ABC K9ZZZ EN52");
        activity.views.workspace.tabButtons.get(PageType.OPERATE).performClick();
        ListView list = (ListView) activity.ui.decodePanel.callsignCache;
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> rows(list).size() >= 3));
        int row = rows(list).indexOf("K1ABC W9XYZ EN34") + 2;

        list.getAdapter().getView(row, null, list).performLongClick();
        app.idle();
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(details, Button.class, b -> b.getText().toString().equals(activity.getString(R.string.ignored_stations)))
                .performClick();
        find(details, Button.class, b -> b.getText().toString().startsWith("Ignore station")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.ignoreList.store.lookup("W9XYZ").ignored));

        View ignoredRow = list.getAdapter().getView(row, null, list);
        assertEquals(0.55f, ignoredRow.getAlpha(), 0.001f);
        ignoredRow.performClick();
        app.runFor(Duration.ofMillis(300));
        assertEquals("", activity.qsoSession.targetCall());

        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
        cardButton(activity.getString(R.string.hunter_start)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        Hunter hunter = (Hunter) activity.controllers.hunter;
        assertTrue(hunter.running);
        assertTrue(List.of("VE3ABC", "K9ZZZ").contains(hunter.currentCall));

        // The hunter's status, then its QSO queue: the caller not being worked, not the ignored one.
        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
        cardButton(activity.getString(R.string.qso_queue)).performClick();
        app.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.runFor(Duration.ofMillis(500));
        AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.qso_queue), shadowOf(queue).getTitle().toString());
        ListView queued = find(queue.getWindow().getDecorView(), ListView.class, v -> true);
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < queued.getAdapter().getCount(); i++) {
            calls.add(((QueueEntry) queued.getAdapter().getItem(i)).callsign);
        }
        assertEquals(List.of(hunter.currentCall.equals("VE3ABC") ? "K9ZZZ" : "VE3ABC"), calls);
    }
}
