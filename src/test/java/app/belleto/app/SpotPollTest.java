package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.ProgramId;
import unnamed.QsoSyncManager;
import unnamed.Spot;

/**
 * The started app's spot polls: the poller's first WWFF poll fills the WWFF spot list from the WWFF
 * feed (each poll now reads its own program's client).
 */
@RunWith(RobolectricTestRunner.class)
public class SpotPollTest {
    @Rule
    public final StandInServers standIns = new StandInServers();

    @Test
    public void theFirstWwffPollFillsTheWwffSpotList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long nowSeconds = System.currentTimeMillis() / 1000L;
        standIns.servers.documents.put("https://spots.wwff.co/static/spots.json", "application/json", "["
                + "{\"id\":1,\"activator\":\"on4abc\",\"spotter\":\"on4abc\",\"frequency_khz\":14074.0,\"mode\":\"FT8\","
                + "\"reference\":\"ONFF-0001\",\"reference_name\":\"Park\",\"remarks\":\"\",\"spot_time\":"
                + (nowSeconds - 120) + "}]");
        // A validated Internet connection, as the polls require.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.spotPoller.start();
        QsoSyncManager spots = activity.spotPoller.spotStore;
        // The fetches run in the network task scope and report back to the main thread.
        for (int i = 0; i < 200 && spots.getProgramState(ProgramId.of("WWFF")).entries.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.spotPoller.polling);
        List<String> wwff = ((List<?>) spots.getProgramState(ProgramId.of("WWFF")).entries).stream()
                .map(spot -> ((Spot) spot).activator).collect(Collectors.toList());
        assertEquals(List.of("ON4ABC"), wwff);
    }
}
