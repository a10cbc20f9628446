package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.BelletoUtils;
import unnamed.Clock;
import unnamed.ConnectionState;
import unnamed.FtMode;
import unnamed.MainView;
import unnamed.OperatorId;
import unnamed.QsoRecord2;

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
        Spinner rx = activity.audioRoutes.rxSpinner;
        Spinner tx = activity.audioRoutes.txSpinner;
        app.runUntil(Duration.ofSeconds(5), () -> !tx.getAdapter().isEmpty());
        rx.getOnItemSelectedListener().onItemSelected(rx, null, 0, 0);
        tx.setSelection(0);
        tx.getOnItemSelectedListener().onItemSelected(tx, null, 0, 0);
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.radioSession.getMode() == ConnectionState.RX));
        ((MainPanelController) activity.ui.panel).setTxOffset(1500);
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
    // while keyed, PTT is released and the radio is back in receive.
    @Test
    public void callCqKeysTheRadioPlaysTheFrameAndReturnsToReceive() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.preferences.edit().putString("cq_message", "CQ POTA {CALL} {GRID}").commit();
        // The operator's TX slot is the next one that starts at least 4 s from now.
        OperatorId slot = BelletoUtils.parityOf(Math.floorDiv(Clock.nowMillis() + 4_000L, FtMode.FT8.slotMs) + 1);
        activity.views.slotSpinner.setSelection(slot.ordinal());
        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();

        cardButton("Start CQ").performClick();

        assertTrue(app.runUntil(Duration.ofSeconds(40),
                () -> app.radio.ptt.size() >= 2 && activity.radioSession.getMode() == ConnectionState.RX));
        activity.txCoordinator.stopTransmit("test finished", false);
        assertEquals(1, app.radio.ptt.get(0)[1]);
        assertEquals(0, app.radio.ptt.get(1)[1]);
        // Keyed just ahead of the slot's start (its audio starts inside it).
        assertEquals(slot, BelletoUtils.parityOf(Math.floorDiv(app.radio.ptt.get(0)[0] + 1_000L, FtMode.FT8.slotMs)));
        assertTrue(NativeDecoder.decodePcm(app.radio.audio.played(), 48_000, FtMode.FT8.nativeId)
                .contains("~ CQ POTA K1ABC FN42"));
        // The Po and SWR meters (CI-V 15 11 and 15 12) were read while keyed.
        assertTrue(framesSent(0x15) > 2);
    }

    // The hunter answers a decoded CQ from its button at the next slot; the station's replies from
    // the radio's audio carry the QSO through the R-report and RR73, and the QSO is logged.
    @Test
    public void theHunterAnswersADecodedCqAndTheQsoIsLogged() throws Exception {
        startConnected("k1abc", "fn42ab");
        activity.preferences.edit().putString("qso_automation_level", "ASSISTED").commit();
        activity.components.decodeQueue.startDecoding();
        app.radio.audio.schedule("0 FT8 1200 -8 CQ W9XYZ EN34");
        assertTrue(app.runUntil(Duration.ofSeconds(32), () -> activity.queue.getCallTarget("W9XYZ") != null));

        ((unnamed.ActivityBinding) activity.controllers.ui).bridge.renderOperatingCards();
        cardButton(activity.getString(R.string.hunter_start)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Our report goes out in the next slot; once PTT is released the station answers it in
        // the slot after.
        assertTrue(app.runUntil(Duration.ofSeconds(35), () -> app.radio.ptt.size() >= 2));
        app.radio.audio.schedule("0 FT8 1200 -8 K1ABC W9XYZ R-12");
        // Our RR73 goes out in the slot after that, and completes the QSO.
        List<QsoRecord2> logged = new ArrayList<>();
        assertTrue(app.runUntil(Duration.ofSeconds(50), () -> {
            logged.clear();
            logged.addAll(activity.logbookManager.reloadLogView("test"));
            return !logged.isEmpty();
        }));
        // Two keyings, each released.
        assertEquals(4, app.radio.ptt.size());
        assertEquals("W9XYZ", logged.get(0).callsign);
    }
}
