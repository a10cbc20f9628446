package app.belleto.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standins.CivTransceiver;
import unnamed.RadioSession3;
import unnamed.ShutdownHook;
import unnamed.ShutdownRegistry;

/** Leaving the app closes the radio's CAT controller, on the radio thread that owns it. */
@RunWith(RobolectricTestRunner.class)
public class RadioTeardownTest {
    /** Opens the stand-in radio's CAT port on the radio thread, as the radio connect opens it. */
    static CivTransceiver openCatPort(RadioSession3 radio) {
        CivTransceiver usb = CivTransceiver.ic7300();
        radio.transportThread.runRecovery(() -> {
            radio.controller = usb.port();
            radio.controllerName = "/dev/bus/usb/001/002";
        });
        return usb;
    }

    @Test
    public void leavingTheAppClosesTheRadioControllerOnItsOwnerThread() throws InterruptedException {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).create();
        RadioSession3 radio = started.get().radioRuntime.core.cache;
        CivTransceiver usb = openCatPort(radio);
        started.destroy();
        // The runtime's shutdown steps run one after another off the main thread.
        for (int i = 0; i < 100 && !usb.closed; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("the radio's USB connection was left open", usb.closed);
        assertNull(radio.controller);
    }

    @Test
    public void theRadioRuntimeShutdownHookClosesTheControllerFromAnotherThread() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        RadioSession3 radio = activity.radioRuntime.core.cache;
        CivTransceiver usb = openCatPort(radio);
        ShutdownRegistry registry = activity.shutdownRegistry;
        ShutdownHook hook = null;
        for (Object h : registry.runtimeHooks) {
            if ("radio runtime".equals(((ShutdownHook) h).label)) hook = (ShutdownHook) h;
        }
        // The hook runs on the cleanup executor, never on the radio thread; here on the test's.
        assertTrue("the radio runtime hook failed", registry.runHook(hook));
        assertTrue("the radio's USB connection was left open", usb.closed);
        assertNull(radio.controller);
    }
}
