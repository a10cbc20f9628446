/*
 * Checks the settings store over a private Robolectric preferences file. Station info is trimmed
 * and upper-cased on save, and decode effort must be the exact enum name or it falls back to
 * NORMAL. Four stored UTC sources (GPS, decode-derived, network, manual) each hold wall time,
 * elapsed nanos and a boot count, and a save drops the sources it outranks. Tests write raw keys
 * with commit and read them back through the store, while saves go through the store's own
 * methods.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The station settings and the stored UTC observations, as the settings store keeps them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * The second constructor argument is the same 8 everywhere, including for the reopened store.
     */
    private final SettingsStore settings = new SettingsStore(preferences, 8);

    @Test
    public void stationSettingsAreStoredNormalizedAndReadBack() {
        settings.saveStationInfo("  k1abc/p ", " fn42ab", " US-MA ");
        // A fresh store over the same preferences, so the values asserted come from storage rather
        // than from the first object.
        SettingsStore reopened = new SettingsStore(preferences, 8);
        assertEquals("K1ABC/P", reopened.getCallsign());
        assertEquals("FN42AB", reopened.getGrid());
        assertEquals("US-MA", reopened.getOperatingJurisdiction());

        // The decode effort falls back to NORMAL for an unknown or wrongly typed value.
        assertEquals(PortSettings.NORMAL, reopened.decoderSettings());
        // Matching is exact and case-sensitive: "DEEP" parses but "deep" falls back. An int stored
        // under the same key also falls back instead of throwing.
        preferences.edit().putString("decode_effort", "DEEP").commit();
        assertEquals(PortSettings.DEEP, reopened.decoderSettings());
        preferences.edit().putString("decode_effort", "deep").commit();
        assertEquals(PortSettings.NORMAL, reopened.decoderSettings());
        preferences.edit().putInt("decode_effort", 3).commit();
        assertEquals(PortSettings.NORMAL, reopened.decoderSettings());
    }

    @Test
    public void eachUtcSourceReplacesTheOthersItOutranksAndBadInputIsIgnored() {
        // Seeds GPS time as raw keys, so the network save below has a GPS value to keep.
        preferences.edit().putLong("gps_time_unix_ms", 1_700_000_000_000L)
                .putLong("gps_time_elapsed_nanos", 5_000_000_000L).putInt("gps_time_boot_count", 7).commit();
        storeDecodeTime(5, 3, 6_500, 250);
        assertTrue(settings.getDecodeTime().isValid());

        // A network time drops the decode-derived time and keeps GPS.
        settings.saveNetworkTime(7, 1_700_000_100_000L, 9_000_000_000L);
        assertEquals(1_700_000_100_000L, settings.getNetworkTime().epochMillis);
        assertEquals(7, settings.getNetworkTime().clockId);
        assertFalse(settings.getDecodeTime().isValid());
        assertTrue(settings.getGpsTime().isValid());

        // A manual time drops GPS (and decodes) and keeps the network time.
        settings.saveManualTime(7, 1_700_000_200_000L, 10_000_000_000L);
        assertEquals(1_700_000_200_000L, settings.getManualTime().epochMillis);
        assertFalse(settings.getGpsTime().isValid());
        assertTrue(settings.getNetworkTime().isValid());
        // A network save now drops the manual time, which stored a manual time earlier had left
        // the network time in place for.
        settings.saveNetworkTime(7, 1_700_000_300_000L, 11_000_000_000L);
        assertFalse(settings.getManualTime().isValid());

        // A clock id of -1, an epoch of 0 and elapsed nanos of 0 are each refused. Nothing is
        // stored, and the network time stays at ...300_000.
        settings.saveManualTime(-1, 1_700_000_400_000L, 12_000_000_000L);
        settings.saveManualTime(7, 0L, 12_000_000_000L);
        settings.saveNetworkTime(7, 1_700_000_500_000L, 0L);
        assertFalse(settings.getManualTime().isValid());
        assertEquals(1_700_000_300_000L, settings.getNetworkTime().epochMillis);
    }

    @Test
    public void decodeDerivedTimeCountsOnlyWithEnoughConsistentStations() {
        // Five stations, three windows, a correction of -6 500 and a dispersion of 0 pass. The
        // stored epoch is returned as written, without the correction added.
        storeDecodeTime(5, 3, -6_500, 0);
        assertEquals(1_700_000_000_000L, settings.getDecodeTime().epochMillis);
        // Each row lowers one value past its limit: four stations, two windows, a correction of -7
        // 000, a dispersion of 251 (250 passed earlier), and Integer.MIN_VALUE, whose absolute
        // value no int can hold.
        storeDecodeTime(4, 3, 100, 20);
        assertFalse(settings.getDecodeTime().isValid());
        storeDecodeTime(5, 2, 100, 20);
        assertFalse(settings.getDecodeTime().isValid());
        storeDecodeTime(5, 3, -7_000, 20);
        assertFalse(settings.getDecodeTime().isValid());
        storeDecodeTime(5, 3, 100, 251);
        assertFalse(settings.getDecodeTime().isValid());
        storeDecodeTime(5, 3, Integer.MIN_VALUE, 20);
        assertFalse(settings.getDecodeTime().isValid());
    }

    /**
     * Writes the same epoch, 4 s of elapsed time and boot count 7 each time, with only the quality
     * fields varying. commit makes the next read see them.
     */
    private void storeDecodeTime(int stations, int windows, int correctionMillis, int dispersionMillis) {
        preferences.edit().putLong("decode_time_unix_ms", 1_700_000_000_000L)
                .putLong("decode_time_elapsed_nanos", 4_000_000_000L).putInt("decode_time_boot_count", 7)
                .putInt("decode_stations", stations).putInt("decode_windows", windows)
                .putInt("decode_correction_millis", correctionMillis)
                .putInt("decode_dispersion_millis", dispersionMillis).commit();
    }
}
