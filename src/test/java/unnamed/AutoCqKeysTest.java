package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belleto.app.MainActivity;

/**
 * The Activator's CQ run in the started app, started through AppSupport.startAutoCq with a
 * simulated IC-7100 as the CAT radio: its first cycle ('CQ POTA K1ABC FN42') takes the radio out
 * of verified RX into the reservation for its slot. Keying (PTT over CAT) is not reached yet: see
 * the cqtx report.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCqKeysTest {
    @Test
    public void theFirstCqCycleReservesTheRadioForItsSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice radio = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0c26, 0x0036, 2, 0, 0, "Icom",
                "IC-7100", "1.0", new UsbConfiguration[0], "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(radio, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && activity.inventory.usbAdapter.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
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
        IcomCivRadioTest.SimulatedIc7100 rig = new IcomCivRadioTest.SimulatedIc7100();
        RadioSession3 cat = activity.radioSession.core.cache;
        // The radio connect opens the rig on the radio thread, sets it up for data and reads its state.
        cat.transportThread.runAndWait(SessionMode.NORMAL, () -> {
            cat.transport = BelletoUtils.openCivIdentity(rig.port(), 0x88);
            cat.controllerName = ActivityBinding.deviceKey(radio);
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
            shadowOf(Looper.getMainLooper()).idle();
            // The first cycle reserves the radio (from verified RX) for its CQ slot before it keys.
            ConnectionState seen = ConnectionState.RX;
            for (int i = 0; i < 1000 && seen != ConnectionState.TX_RESERVED && activity.txCoordinator.worker.running; i++) {
                Thread.sleep(5);
                seen = activity.radioSession.getMode();
            }
            activity.txCoordinator.worker.stop("test finished", true);
            assertEquals(ConnectionState.TX_RESERVED, seen);
        } finally {
            Clock.clock = Clock.defaultClock;
        }
    }
}
