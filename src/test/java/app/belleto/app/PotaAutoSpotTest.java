package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POTA activation's automatic spot: posted after the first transmission, kept fresh, ended with QRT. */
@RunWith(RobolectricTestRunner.class)
public class PotaAutoSpotTest {
    private static final String CALL = "W9XYZ";
    private final ActivitySession park = ActivitySession.start(ActivityKind.POTA, "US-1234", 1_000L, "s1");
    private final List<PotaSpotPoster.Request> posted = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private long now = 1_000_000L;
    private boolean online = true;
    private boolean posterFails;
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("pota-spot", Context.MODE_PRIVATE);

    private PotaActivationController controller() {
        PotaSpotSessionStore store = new PotaSpotSessionStore(preferences);
        PotaActivationSpotter spotter = new PotaActivationSpotter(() -> now, () -> online, request -> {
            if (posterFails) throw new java.io.IOException("HTTP 503");
            posted.add(request);
        }, new PotaActivationSpotter.Host() {
            @Override public void diagnostic(String message) {}
            @Override public void onStateChanged(PotaActivationSpotter.State state) { store.save(state); }
        }, Runnable::run);
        return new PotaActivationController(spotter, store);
    }

    private static String describe(PotaSpotPoster.Request request) {
        return request.signature() + " " + request.comments;
    }

    @Test
    public void spotsTheActivationAfterItsFirstTransmissionKeepsItFreshAndEndsWithQrt() {
        PotaActivationController pota = controller();
        pota.start(park, true);
        pota.tick(park, CALL, 14_074_000L, "FT8", null);
        assertTrue(posted.isEmpty());

        pota.noteSuccessfulTransmission(park, CALL, 14_074_000L, "FT8");
        assertEquals("W9XYZ|US-1234|14074000|FT8 BelleTo automatic activation spot", describe(posted.get(0)));
        now += 60_000L;
        pota.tick(park, CALL, 14_074_000L, "FT8", null);
        assertEquals(1, posted.size());

        pota.tick(park, CALL, 7_074_000L, "FT8", null);
        assertEquals("W9XYZ|US-1234|7074000|FT8", posted.get(1).signature());
        now += PotaActivationSpotter.REFRESH_MILLIS;
        PotaSpot seen = new PotaSpot(CALL, "7074.0", "FT8", "US-1234", "", "", now, 0);
        pota.tick(park, CALL, 7_074_000L, "FT8", Collections.singletonList(seen));
        assertEquals(3, posted.size());
        assertEquals("Active · verified in feed", pota.state().status);

        pota.end(park, CALL, 7_074_000L, "FT8", (ok, detail) -> results.add(ok + " " + detail));
        assertEquals("W9XYZ|US-1234|7074000|FT8 QRT", describe(posted.get(3)));
        assertEquals("[true POTA QRT posted.]", results.toString());
        assertFalse(pota.state().enabled);
    }

    @Test
    public void failuresWaitAMinuteAndAQrtQueuedOfflineSurvivesARestart() {
        PotaActivationController pota = controller();
        pota.start(park, true);
        posterFails = true;
        pota.noteSuccessfulTransmission(park, CALL, 14_074_000L, "FT8");
        assertEquals("Retrying · HTTP 503", pota.state().status);
        posterFails = false;
        now += PotaActivationSpotter.RETRY_MILLIS - 1;
        pota.tick(park, CALL, 14_074_000L, "FT8", null);
        assertTrue(posted.isEmpty());
        now += 1;
        pota.tick(park, CALL, 14_074_000L, "FT8", null);
        assertEquals(1, posted.size());

        online = false;
        pota.end(park, CALL, 14_074_000L, "FT8", (ok, detail) -> results.add(ok + " " + detail));
        assertEquals("[false Offline; POTA QRT queued for retry.]", results.toString());

        PotaActivationController restarted = controller();
        restarted.restore(ActivitySession.normal());
        online = true;
        now += PotaActivationSpotter.RETRY_MILLIS;
        restarted.tick(ActivitySession.normal(), CALL, 0L, "", null);
        assertEquals("W9XYZ|US-1234|14074000|FT8 QRT", describe(posted.get(1)));
        assertEquals(null, restarted.state().pendingQrt);
    }

    @Test
    public void onlyAnActivePotaSessionWithAutomaticSpottingPosts() {
        ActivitySession summit = ActivitySession.start(ActivityKind.SOTA, "W7A/AE-001", 1_000L, "s2");
        PotaActivationController pota = controller();
        pota.start(summit, true);
        pota.noteSuccessfulTransmission(summit, CALL, 14_074_000L, "FT8");
        pota.start(park, false);
        pota.noteSuccessfulTransmission(park, CALL, 14_074_000L, "FT8");
        pota.start(park, true);
        ActivitySession ended = park.end(now);
        pota.noteSuccessfulTransmission(ended, CALL, 14_074_000L, "FT8");
        assertTrue(posted.isEmpty());
    }
}
