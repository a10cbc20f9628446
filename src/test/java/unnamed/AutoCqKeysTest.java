package unnamed;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;
import standins.StartedApp;

/**
 * The Activator's CQ run in the started app, started through AppSupport.startAutoCq with
 * the stand-in IC-7300 as the CAT radio: its first cycle ('CQ POTA K1ABC FN42') takes the radio out
 * of verified RX into the reservation for its slot. Keying (PTT over CAT) is not reached yet: see
 * the cqtx report.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCqKeysTest {
    @Test
    public void theFirstCqCycleReservesTheRadioForItsSlot() throws Exception {
        StartedApp app = StartedApp.start(null);
        MainActivity activity = app.activity;
        for (int i = 0; i < 100 && activity.inventory.usbAdapter.isEmpty(); i++) {
            Thread.sleep(50);
            app.idle();
        }
        // The radio is the selected CAT device. (The spinner's own selection listener stops on a
        // QsoLogStore cache that nothing builds, so the selection is made without it.)
        android.widget.Spinner usb = activity.audioRoutes.usbSpinner;
        android.widget.AdapterView.OnItemSelectedListener listener = usb.getOnItemSelectedListener();
        usb.setOnItemSelectedListener(null);
        usb.setSelection(0);
        usb.setOnItemSelectedListener(listener);
        activity.stationProfile.saveStation("k1abc", "fn42ab", "");
        activity.preferences.edit().putString("cq_message", "CQ POTA {CALL} {GRID}").commit();
        RadioSession3 cat = activity.radioSession.core.cache;
        // The radio connect opens the rig on the radio thread, sets it up for data and reads its state.
        cat.transportThread.runAndWait(SessionMode.NORMAL, () -> {
            cat.transport = BelletoUtils.openCivIdentity(RadioSessionTask.openCatPort(app.radio.device, activity.usbManager), 0x94);
            cat.controllerName = ActivityBinding.deviceKey(app.radio.device);
            cat.transport.applyExplicitState(cat.transport.detectModel());
            cat.profile = cat.transport.readState(false);
            return null;
        });
        // In verified RX. (The CAT RX validation after a connect, which would make this move, is
        // not in the tree.)
        cat.ready = true;
        activity.radioSession.changeMode(ConnectionState.RX, "radio connected");
        SequenceTracker rx = cat.sequence;
        synchronized (rx) {
            rx.committed = rx.pending;
        }
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        // The app clock is moved to 2.5 s before the next even slot that starts at least 5 s on.
        long realNow = System.currentTimeMillis();
        long offset = BelletoUtils.nextSlotWithParity(FtMode.FT8, OperatorId.EVEN, realNow + 5_000L) - 2_500L - realNow;
        Clock.clock = () -> System.currentTimeMillis() + offset;
        try {
            new AppSupport(binding.bridge, binding).startAutoCq();
            app.idle();
            // The first cycle reserves the radio (from verified RX) for its CQ slot before it keys.
            ConnectionState[] seen = {ConnectionState.RX};
            app.runUntil(Duration.ofSeconds(5), () -> (seen[0] = activity.radioSession.getMode()) == ConnectionState.TX_RESERVED
                    || !activity.txCoordinator.worker.running);
            activity.txCoordinator.worker.stop("test finished", true);
            assertEquals(ConnectionState.TX_RESERVED, seen[0]);
        } finally {
            Clock.clock = Clock.defaultClock;
            app.close();
        }
    }
}
