/*
 * Feeds SpotUploader one window of three FT8 candidates and checks what reaches the pskReporter
 * receiver of the StandInServers rule. The first submitSpots call sends one datagram holding only
 * the third-party decode; a second call right after sends nothing. The datagram is checked by its
 * IPFIX header and by matching the bytes of one expected spot record, built with DataOutputStream
 * in the field order the uploader writes.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CallType;
import unnamed.Candidate;
import unnamed.FtMode;
import unnamed.SpotUploader;

/**
 * PSK Reporter: a receive window's decodes go out as one IPFIX datagram, leaving out our own and
 * hashed calls, then not again for two minutes (the upload from the screen: PskReporterFromScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PskReporterReportTest {
    /**
     * The rule's pskReporter receiver collects the UDP datagrams that the test reads back.
     */
    @Rule
    public final StandInServers standIns = new StandInServers();

    /**
     * Builds a CQ decode whose text is "CQ <call> <grid>", with the given SNR, audio offset and
     * time; own marks a decode of our own transmission.
     */
    private static Candidate decode(String call, String grid, double snr, int audioHz, long at, boolean own) {
        return new Candidate(FtMode.FT8, at, snr, 0.1, audioHz, "CQ " + call + " " + grid, CallType.CQ, null,
                call, null, grid, "", null, 0.9, own, null, null);
    }

    @Test
    public void decodesAreReportedOnceLeavingOutOwnAndHashedCalls() throws Exception {
        long at = 1_796_000_000_000L;
        SpotUploader uploader = new SpotUploader();
        // Returns 1: W1AW is the only candidate that passes the own-call and hashed-call filters.
        int sent = uploader.submitSpots("K1ABC", "FN42", 14_074_000L, FtMode.FT8, List.of(
                decode("W1AW", "FN31", -12.4, 1_500, at, false),
                decode("K1ABC", "FN42", 0, 1_200, at, true),        // our own transmission
                decode("<...>", "", -5, 900, at, false)));            // an unresolved hashed call
        assertEquals(1, sent);
        // A second window inside the hold period returns 0 and sends nothing.
        assertEquals(0, uploader.submitSpots("K1ABC", "FN42", 14_074_000L, FtMode.FT8,
                List.of(decode("G4ABC", "IO91", -3, 700, at, false))));

        // Waiting for two datagrams for up to 1.5 s gives a second one the chance to show up; only
        // one arrives.
        List<byte[]> datagrams = standIns.servers.pskReporter.awaitDatagrams(2, 1_500L);
        assertEquals(1, datagrams.size());
        ByteBuffer packet = ByteBuffer.wrap(datagrams.get(0));
        assertEquals(10, packet.getShort(0));                 // IPFIX version
        // The version is at offset 0 and the total length at offset 2; the length must equal the
        // datagram size.
        assertEquals(packet.limit(), packet.getShort(2));     // length counts the whole message
        String text = new String(datagrams.get(0), StandardCharsets.ISO_8859_1);

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream expected = new DataOutputStream(record);
        expected.writeByte(4); expected.writeBytes("W1AW");
        // 14 074 000 Hz dial plus 1500 Hz audio gives 14 075 500; a zero byte followed by the int
        // forms the five-byte field.
        expected.writeByte(0); expected.writeInt(14_075_500);   // 5-byte RF frequency in Hz
        // The SNR of -12.4 goes out as -12.
        expected.writeByte(-12);                                // SNR
        expected.writeByte(3); expected.writeBytes("FT8");
        expected.writeByte(4); expected.writeBytes("FN31");
        expected.writeByte(1);                                  // information source: automatic
        // Seconds, not milliseconds, since the epoch.
        expected.writeInt((int) (at / 1000L));
        assertTrue(text.contains(new String(record.toByteArray(), StandardCharsets.ISO_8859_1)));
        // K1ABC appears only once, as the reporting station and not as a spot.
        assertTrue(!text.contains("<...>") && text.indexOf("K1ABC") == text.lastIndexOf("K1ABC"));
    }
}
