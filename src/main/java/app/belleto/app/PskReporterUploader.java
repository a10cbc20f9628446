/*
 * Queues decoded spots as pre-encoded IPFIX data records and sends them in UDP datagrams to PSK
 * Reporter. Both public entry points filter the spots, append them to the shared queue and call
 * flush. Flush sends at most once per two minutes and backs off exponentially after a failure.
 * Each packet repeats the receiver set, and the template sets go out only until the first packet
 * is sent successfully. The sequence number, observation id and timers persist across calls, and
 * access to them is synchronized.
 */
package app.belleto.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import unnamed.Candidate;
import unnamed.FtMode;

/** Minimal PSK Reporter IPFIX sender. */
public final class PskReporterUploader {
    /**
     * PEN is written after every enterprise field specifier, and the two template ids link the
     * data sets to the templates declared in descriptorSets.
     */
    private static final int PEN = 30351, SENDER_TEMPLATE = 20707, RECEIVER_TEMPLATE = 20706;
    private static final long SEND_INTERVAL_MILLIS = 120_000L;
    /**
     * MAX_PAYLOAD caps each datagram's size, and once the queue exceeds MAX_PENDING_RECORDS the
     * oldest records are dropped.
     */
    private static final int MAX_PAYLOAD = 952, MAX_PENDING_RECORDS = 2_048;
    /**
     * Retry delay starts at 15 s, doubles per consecutive failure and is capped at 15 minutes.
     */
    private static final long INITIAL_RETRY_MILLIS = 15_000L, MAX_RETRY_MILLIS = 15L * 60_000L;
    /**
     * The package-private constructor can inject Clock and PacketSender; the public one uses wall
     * time and a real UDP socket.
     */
    interface Clock { long nowMillis(); }
    interface PacketSender { void send(byte[] payload) throws Exception; }

    private final Clock clock;
    private final PacketSender packetSender;
    private final Random jitter;
    /**
     * Drawn once per instance and written into every message header.
     */
    private final int observationId;
    private final ArrayList<byte[]> pendingRecords = new ArrayList<>();
    /**
     * Set after the first packet sends successfully and never reset, so the templates go out once
     * per instance.
     */
    private boolean descriptorsSent;
    /**
     * Counts records sent, not packets.
     */
    private int sequence;
    /**
     * lastSendMillis of 0 means nothing has been sent yet, which lets the first flush skip the
     * interval check.
     */
    private long lastSendMillis, nextAttemptMillis;
    private int consecutiveFailures;

    PskReporterUploader(Clock clock, PacketSender packetSender, Random jitter) {
        this.clock = clock;
        this.packetSender = packetSender;
        this.jitter = jitter == null ? new Random() : jitter;
        // Drawing the id from jitter makes it repeatable when a seeded Random is injected.
        observationId = this.jitter.nextInt();
    }

    public PskReporterUploader() {
        // Opens a new socket for each packet and sends to the ServerRedirect target when it is
        // non-null, otherwise to report.pskreporter.info port 4739.
        this(System::currentTimeMillis, payload -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                java.net.InetSocketAddress redirect = unnamed.ServerRedirect.datagramTarget();
                socket.send(redirect != null ? new DatagramPacket(payload, payload.length, redirect)
                        : new DatagramPacket(payload, payload.length, InetAddress.getByName("report.pskreporter.info"), 4739));
            }
        }, new Random());
    }

    synchronized int send(String receiverCallsign, String receiverGrid, long dialFrequencyHz,
                          DigitalMode mode, List<DecodedSpot> spots) throws Exception {
        // A blank receiver callsign returns 0 before anything is queued or flushed.
        if (receiverCallsign == null || receiverCallsign.trim().isEmpty()) return 0;
        if (spots != null) for (DecodedSpot spot : spots) {
            if (spot.isSuspect() || spot.callsign == null || spot.callsign.startsWith("<")) continue;
            // RF frequency is dial plus audio offset, e.g. 14,074,000 + 1,500 = 14,075,500 Hz.
            pendingRecords.add(spotRecord(spot, dialFrequencyHz + spot.audioFrequency, mode.label));
            while (pendingRecords.size() > MAX_PENDING_RECORDS) pendingRecords.remove(0);
        }
        return flush(receiverCallsign, receiverGrid);
    }

    /** Queues one receive window's decodes (as the decoder hands them over) and sends when due. */
    public synchronized int sendDecodes(String receiverCallsign, String receiverGrid, long dialFrequencyHz,
                                        FtMode mode, List<Candidate> decodes) throws Exception {
        if (receiverCallsign == null || receiverCallsign.trim().isEmpty()) return 0;
        if (decodes != null) for (Candidate decode : decodes) {
            // isActionable() is the decoder's suspect test (reserved tier or confidence below 0.75).
            if (decode == null || decode.isActionable() || decode.callsign == null || decode.callsign.startsWith("<")) continue;
            // Uses the same dial-plus-offset sum, with the decode's frequencyHz as the offset.
            pendingRecords.add(spotRecord(decode.callsign, dialFrequencyHz + decode.frequencyHz, decode.snr,
                    mode.label, decode.grid, decode.timeMillis));
            while (pendingRecords.size() > MAX_PENDING_RECORDS) pendingRecords.remove(0);
        }
        return flush(receiverCallsign, receiverGrid);
    }

    /**
     * Returns how many records were sent, or 0 when the queue is empty, a backoff is pending or
     * the two-minute interval has not passed. In all of those cases the queued records are kept.
     */
    private int flush(String receiverCallsign, String receiverGrid) throws Exception {
        if (pendingRecords.isEmpty()) return 0;
        long now = clock.nowMillis();
        if (now < nextAttemptMillis) return 0;
        if (lastSendMillis > 0 && now - lastSendMillis < SEND_INTERVAL_MILLIS) return 0;
        try {
            int sent = 0;
            while (!pendingRecords.isEmpty()) {
                ByteArrayOutputStream sets = new ByteArrayOutputStream();
                if (!descriptorsSent) sets.write(descriptorSets());
                sets.write(receiverSet(receiverCallsign, receiverGrid));
                ArrayList<byte[]> records = new ArrayList<>();
                // Fill the packet until it would exceed the payload limit (always at least one record).
                for (byte[] record : pendingRecords) {
                    records.add(record);
                    byte[] candidate = message(concat(sets.toByteArray(), senderSet(records)), sequence,
                            observationId, (int) (clock.nowMillis() / 1_000L));
                    // Removes the record that pushed the packet past the limit and stops filling;
                    // a single oversized record is still sent alone.
                    if (candidate.length > MAX_PAYLOAD && records.size() > 1) { records.remove(records.size() - 1); break; }
                }
                // Re-encodes with the final record list; the export time is in whole seconds.
                byte[] payload = message(concat(sets.toByteArray(), senderSet(records)), sequence,
                        observationId, (int) (clock.nowMillis() / 1_000L));
                packetSender.send(payload);
                // Records are dequeued only after send returns, so a failure keeps the unsent ones
                // while the batches already sent stay removed.
                descriptorsSent = true; sequence += records.size(); sent += records.size();
                pendingRecords.subList(0, records.size()).clear();
            }
            lastSendMillis = now; nextAttemptMillis = now + SEND_INTERVAL_MILLIS; consecutiveFailures = 0;
            return sent;
        } catch (Exception e) {
            consecutiveFailures++;
            // Exponent is 1, 2, 4 up to 64 for failures 1 to 7 and beyond, so the delays are 15 s,
            // 30 s, 60 s and so on until 960 s is capped at 900 s.
            long exponent = 1L << Math.min(6, consecutiveFailures - 1);
            long retryDelay = Math.min(MAX_RETRY_MILLIS, INITIAL_RETRY_MILLIS * exponent);
            // Adds a random extra delay in [0, delay/4), e.g. 0 to 14,999 ms on a 60 s delay.
            long retryJitter = retryDelay > 4L ? Math.floorMod(jitter.nextLong(), Math.max(1L, retryDelay / 4L)) : 0L;
            nextAttemptMillis = now + retryDelay + retryJitter;
            // Rethrown so the caller sees the failure; the queue is left as it was.
            throw e;
        }
    }

    public synchronized int pendingCount() { return pendingRecords.size(); }
    synchronized long nextAttemptMillis() { return nextAttemptMillis; }

    private static byte[] descriptorSets() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream set = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(set);
        // Set id 2 is a template set declaring 7 fields; the 0 after the set id is a length
        // placeholder that finishSet overwrites.
        data.writeShort(2); data.writeShort(0); data.writeShort(SENDER_TEMPLATE); data.writeShort(7);
        // 0xffff marks a variable-length field, and the field order must match the byte order
        // written by spotRecord.
        field(data, 1, 0xffff, true); field(data, 5, 5, true); field(data, 6, 1, true);
        field(data, 10, 0xffff, true); field(data, 3, 0xffff, true); field(data, 11, 1, true);
        field(data, 150, 4, false); out.write(finishSet(set));
        set = new ByteArrayOutputStream(); data = new DataOutputStream(set);
        // Set id 3 is an options template with 5 fields, of which 1 is a scope field; its field
        // order matches receiverSet.
        data.writeShort(3); data.writeShort(0); data.writeShort(RECEIVER_TEMPLATE); data.writeShort(5); data.writeShort(1);
        field(data, 2, 0xffff, true); field(data, 4, 0xffff, true); field(data, 8, 0xffff, true);
        field(data, 9, 0xffff, true); field(data, 13, 0xffff, true); out.write(finishSet(set));
        return out.toByteArray();
    }
    private static void field(DataOutputStream out, int id, int length, boolean enterprise) throws Exception {
        // Enterprise fields set the top bit of the id and are followed by the 4-byte PEN.
        out.writeShort((enterprise ? 0x8000 : 0) + id); out.writeShort(length); if (enterprise) out.writeInt(PEN);
    }
    private static byte[] receiverSet(String call, String grid) throws Exception {
        ByteArrayOutputStream array = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(array);
        out.writeShort(RECEIVER_TEMPLATE); out.writeShort(0); utf(out, call, 32); utf(out, grid, 16);
        utf(out, "BelleTo Android", 80); utf(out, "", 128); utf(out, "QRP Labs CAT", 128); return finishSet(array);
    }
    private static byte[] spotRecord(DecodedSpot spot, long rfHz, String mode) throws Exception {
        return spotRecord(spot.callsign, rfHz, spot.snr, mode, spot.gridSquare, spot.timestampMillis);
    }
    private static byte[] spotRecord(String callsign, long rfHz, double snr, String mode, String grid,
                                     long timestampMillis) throws Exception {
        ByteArrayOutputStream array = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(array);
        // Writes the frequency as 5 big-endian bytes: bits 32 to 39, then the low 32 bits.
        utf(out, callsign, 32); out.writeByte((int) ((rfHz >>> 32) & 0xffL)); out.writeInt((int) rfHz);
        // SNR is rounded and clamped to a signed byte, e.g. -24.6 becomes -25.
        out.writeByte(Math.max(-128, Math.min(127, (int) Math.round(snr)))); utf(out, mode, 16);
        utf(out, grid, 16); out.writeByte(1); out.writeInt((int) (timestampMillis / 1_000L));
        return array.toByteArray();
    }
    private static byte[] senderSet(List<byte[]> records) throws Exception {
        ByteArrayOutputStream array = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(array);
        out.writeShort(SENDER_TEMPLATE); out.writeShort(0); for (byte[] r : records) array.write(r); return finishSet(array);
    }
    private static byte[] message(byte[] sets, int sequence, int observation, int exportTime) throws Exception {
        ByteArrayOutputStream array = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(array);
        // Header is version 10 followed by the total length, which is the 16 header bytes plus the
        // sets.
        out.writeShort(0x000a); out.writeShort(16 + sets.length); out.writeInt(exportTime);
        out.writeInt(sequence); out.writeInt(observation); out.write(sets); out.flush(); return array.toByteArray();
    }
    private static byte[] finishSet(ByteArrayOutputStream set) throws Exception {
        while (set.size() % 4 != 0) set.write(0); byte[] out = set.toByteArray();
        int length = out.length; out[2] = (byte) ((length >>> 8) & 0xff); out[3] = (byte) (length & 0xff); return out;
    }
    private static void utf(DataOutputStream out, String value, int max) throws Exception {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // Writes a one-byte length prefix; any bytes beyond max, and never more than 255, are
        // dropped.
        int length = Math.min(255, Math.min(max, bytes.length)); out.writeByte(length); out.write(bytes, 0, length);
    }
    private static byte[] concat(byte[] first, byte[] second) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(first); out.write(second); return out.toByteArray();
    }
}
