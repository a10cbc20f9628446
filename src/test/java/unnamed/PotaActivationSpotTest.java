package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.Button;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import localservers.LocalServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.belleto.app.MainActivity;

/**
 * POTA auto-spot in the started app: a POTA activation started from its form with auto-spot on
 * arms the spotter, its first transmission posts the activation's spot to the POTA server, and
 * its end posts the QRT for the same park.
 */
@RunWith(RobolectricTestRunner.class)
public class PotaActivationSpotTest {
    private LocalServers servers;

    @Before
    public void startServers() throws Exception {
        servers = LocalServers.start();
    }

    @After
    public void closeServers() {
        servers.close();
    }

    @Test
    public void theFirstTransmissionOfAnArmedActivationPostsItsSpot() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString(ServerRedirect.PREFERENCE_KEY, servers.address()).commit();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.stationProfile.saveStation("k1abc", "fn42ab", "");
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;

        // The activation form's confirm with POTA auto-spot on, as ActivationStartTest starts it.
        AppSupport session = new AppSupport(binding.bridge, binding);
        ActivationDialogController2 form = (ActivationDialogController2) new ActivationDialogController(activity,
                ThemeColors.a(activity), session, activity.uiPoster, activity.catalog, null, binding).dialog;
        form.cacheHolder.close();
        new ButtonEnableTask(form.cacheHolder, form.cacheHolder.closeCount, new ConditionSupplier(1, new AtomicBoolean(true)),
                activity.settings.loadAutomationLevel(), new Button(activity), new AppSupport(activity, ThemeColors.a(activity), session, session),
                ProgramId.POTA, List.of(ActivationReference.legacySession(0, ProgramId.POTA, "US-0001")), true, false,
                new StatusFlags(true, false, false), binding.settingsFor(ProgramId.POTA), new CallbackTask(form, null, null, (Runnable) () -> { }, 1))
                .run();
        for (int i = 0; i < 500 && !"Armed \u00b7 waiting for first TX".equals(activity.potaSpotter.state.statusText); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Armed \u00b7 waiting for first TX", activity.potaSpotter.state.statusText);

        // The radio is on 20 m FT8 when the transmission starts; the program's trigger posts the spot.
        activity.radioSession.frequency = 14_074_000L;
        binding.bridge.startPotaSpot();
        for (int i = 0; i < 500 && servers.pota.postedSpots().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<JSONObject> posted = servers.pota.postedSpots();
        assertEquals(1, posted.size());
        assertEquals("K1ABC", posted.get(0).getString("activator"));
        assertEquals("US-0001", posted.get(0).getString("reference"));
        assertEquals("14074", posted.get(0).getString("frequency"));
        assertEquals("FT8", posted.get(0).getString("mode"));

        // The activation ends: the end's result sends the QRT for the same park.
        binding.bridge.sendPotaQrt(activity.activationStore.current());
        for (int i = 0; i < 500 && servers.pota.postedSpots().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        posted = servers.pota.postedSpots();
        assertEquals(2, posted.size());
        assertEquals("US-0001", posted.get(1).getString("reference"));
        assertEquals("K1ABC", posted.get(1).getString("activator"));
        assertEquals("QRT", posted.get(1).getString("comments"));
    }
}
