/*
 * Queues reports of received stations as binary records and uploads them in size-limited datagrams
 * through NetworkGateway.sendPskReport. submitSpots is the entry point: it filters and queues
 * candidates, then drains the queue in batches when the rate limit and retry backoff allow. Each
 * datagram holds the section lists from buildInitPackets (until one send succeeds), a login record
 * and a run of spot records, all wrapped by buildDataPacket. Because submitSpots is synchronized,
 * the queue, counters and timers change only under the instance lock, while the volatile state
 * publishes queue size and next retry time to other threads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SpotUploader {
    private static final long BASE_RETRY_DELAY_MS = 15000;
    private static final long MIN_UPLOAD_INTERVAL_MS = 120000;
    private static final long MAX_RETRY_DELAY_MS = 900000;
    /**
     * Upper bound in bytes on a finished data packet; a batch that would go past it is cut back by
     * one spot.
     */
    private static final int MAX_REPORT_PAYLOAD_BYTES = 952;
    private static final int INITADIF2 = 20707;
    private static final int LOGIN = 20706;
    public int failureCount;
    public boolean initSent;
    public long lastUploadMillis;
    public long nextRetryMillis;
    public final ArrayList pendingSpots;
    public final Random random;
    /**
     * Chosen at random once per instance and written unchanged into every data packet, unlike
     * sequenceNumber, which advances by each batch's spot count.
     */
    public final int sequenceCounter;
    public int sequenceNumber;
    /**
     * Each update assigns a new UploadState, so a reader sees a pending count and retry time that
     * were published together.
     */
    public volatile UploadState state;

    public SpotUploader() {
        Random random = new Random();
        this.pendingSpots = new ArrayList();
        this.state = new UploadState(0, 0L);
        this.random = random;
        this.sequenceCounter = this.random.nextInt();
    }

    public static byte[] buildInitPackets() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream2);
        // Each set starts with two shorts, the second a zero placeholder that padAndFinish
        // overwrites with the set's length; the fourth short equals the number of writeSection
        // calls that follow (7 here, 5 in the second set).
        dataOutputStream.writeShort(2);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeShort(INITADIF2);
        dataOutputStream.writeShort(7);
        writeSection(dataOutputStream, 1, 65535, true);
        writeSection(dataOutputStream, 5, 5, true);
        writeSection(dataOutputStream, 6, 1, true);
        writeSection(dataOutputStream, 10, 65535, true);
        writeSection(dataOutputStream, 3, 65535, true);
        writeSection(dataOutputStream, 11, 1, true);
        writeSection(dataOutputStream, 150, 4, false);
        byteArrayOutputStream.write(padAndFinish(byteArrayOutputStream2));
        ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream3);
        dataOutputStream2.writeShort(3);
        dataOutputStream2.writeShort(0);
        // INITADIF2 - 1 is 20706, the LOGIN id that buildLoginPacket writes, while concatPackets
        // writes INITADIF2 ahead of the spot records.
        dataOutputStream2.writeShort(INITADIF2 - 1);
        dataOutputStream2.writeShort(5);
        dataOutputStream2.writeShort(1);
        writeSection(dataOutputStream2, 2, 65535, true);
        writeSection(dataOutputStream2, 4, 65535, true);
        writeSection(dataOutputStream2, 8, 65535, true);
        writeSection(dataOutputStream2, 9, 65535, true);
        writeSection(dataOutputStream2, 13, 65535, true);
        byteArrayOutputStream.write(padAndFinish(byteArrayOutputStream3));
        return byteArrayOutputStream.toByteArray();
    }

    public static void writeSection(DataOutputStream dataOutputStream, int fieldId, int fieldLength, boolean flagged) throws IOException {
        // Flagged sections set the top bit of the 16-bit id and take four more bytes: id 1 flagged
        // is written as 32769, then the length, then 30351, eight bytes in all; unflagged sections
        // take four.
        dataOutputStream.writeShort(fieldId + (flagged ? 32768 : 0));
        dataOutputStream.writeShort(fieldLength);
        if (flagged) {
            dataOutputStream.writeInt(30351);
        }
    }

    // Pads to a multiple of four bytes and stores the total length at offset 2.
    public static byte[] padAndFinish(ByteArrayOutputStream byteArrayOutputStream) {
        // For example, 13 bytes get three zero bytes to reach 16, and bytes 2 and 3 then hold 0x00
        // and 0x10. The stream must already hold at least four bytes, and every caller writes two
        // shorts first.
        while (byteArrayOutputStream.size() % 4 != 0) {
            byteArrayOutputStream.write(0);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArray[2] = (byte) ((byteArray.length >>> 8) & 255);
        byteArray[3] = (byte) (byteArray.length & 255);
        return byteArray;
    }

    public static byte[] buildDataPacket(byte[] payload, int sequence, int counter, int timeSeconds) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The 16-byte header is a short 10 and the total length, then time, sequence and counter
        // as ints, so a 100-byte payload gives 116; unlike the other builders, this one adds no
        // padding.
        dataOutputStream.writeShort(10);
        dataOutputStream.writeShort(payload.length + 16);
        dataOutputStream.writeInt(timeSeconds);
        dataOutputStream.writeInt(sequence);
        dataOutputStream.writeInt(counter);
        dataOutputStream.write(payload);
        dataOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] buildLoginPacket(String callsign, String locator) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeShort(LOGIN);
        dataOutputStream.writeShort(0);
        writeFixedString(dataOutputStream, callsign, 32);
        writeFixedString(dataOutputStream, locator, 16);
        writeFixedString(dataOutputStream, "BelleTo Android", 80);
        writeFixedString(dataOutputStream, "", 128);
        writeFixedString(dataOutputStream, "QRP Labs CAT", 128);
        return padAndFinish(byteArrayOutputStream);
    }

    public final synchronized int submitSpots(String callsign, String locator, long base, FtMode settings, List spots) throws IOException {
        // A null or blank callsign returns 0 at once, and the given spots are not queued.
        if (callsign != null && !callsign.trim().isEmpty()) {
            if (spots != null) {
                for (Candidate candidate : (List<Candidate>) spots) {
                    // Our own transmissions (active candidates) are not reports of a received
                    // station.
                    if (!candidate.active) {
                        String note = candidate.note;
                        if (note != null && !note.startsWith("<")) {
                            // The spot's absolute time is base plus the candidate's offset; once
                            // the queue passes 2048 entries, the oldest are dropped first.
                            this.pendingSpots.add(buildSpotPacket(candidate, base + candidate.offset, settings.label));
                            while (this.pendingSpots.size() > 2048) {
                                this.pendingSpots.remove(0);
                            }
                        }
                    }
                }
            }
            // The snapshot is published before the early returns, so callers see newly queued
            // spots even when nothing is sent.
            state = new UploadState(this.pendingSpots.size(), nextRetryMillis);
            if (this.pendingSpots.isEmpty()) {
                return 0;
            }
            long now = TimeSource.currentMillis.getAsLong();
            if (now < nextRetryMillis) {
                return 0;
            }
            long lastUpload = this.lastUploadMillis;
            // Only a fully successful round updates lastUploadMillis, so successful rounds start
            // at least two minutes apart.
            if (lastUpload > 0L && now - lastUpload < MIN_UPLOAD_INTERVAL_MS) {
                return 0;
            }
            int sent = 0;
            try {
                try {
                    while (!this.pendingSpots.isEmpty()) {
                        ByteArrayOutputStream header = new ByteArrayOutputStream();
                        // The section lists go into every datagram until one send succeeds,
                        // because initSent is set only after sendPskReport returns.
                        if (!initSent) {
                            header.write(buildInitPackets());
                        }
                        header.write(buildLoginPacket(callsign, locator));
                        ArrayList batch = new ArrayList<>();
                        ArrayList pending = this.pendingSpots;
                        int size = pending.size();
                        int index = 0;
                        // Grows the batch until the packet would exceed the payload limit.
                        while (index < size) {
                            Object o = pending.get(index);
                            index++;
                            batch.add((byte[]) o);
                            byte[] headerBytes = header.toByteArray();
                            byte[] body = concatPackets(batch);
                            ByteArrayOutputStream combined = new ByteArrayOutputStream();
                            combined.write(headerBytes);
                            combined.write(body);
                            // Each step rebuilds and measures the whole packet; when adding a spot
                            // pushes it past 952 bytes, that spot is put back for the next
                            // datagram, but a lone spot is sent even if it alone is too large.
                            if (buildDataPacket(combined.toByteArray(), sequenceNumber, sequenceCounter, (int) (TimeSource.currentMillis.getAsLong() / 1000L)).length > MAX_REPORT_PAYLOAD_BYTES
                                    && batch.size() > 1) {
                                batch.remove(batch.size() - 1);
                                break;
                            }
                        }
                        byte[] headerBytes = header.toByteArray();
                        byte[] body = concatPackets(batch);
                        ByteArrayOutputStream combined = new ByteArrayOutputStream();
                        combined.write(headerBytes);
                        combined.write(body);
                        NetworkGateway.sendPskReport(buildDataPacket(combined.toByteArray(), sequenceNumber, sequenceCounter, (int) (TimeSource.currentMillis.getAsLong() / 1000L)));
                        initSent = true;
                        sequenceNumber += batch.size();
                        sent += batch.size();
                        // Sent spots are removed from the front, so queue order is kept, and
                        // sequenceNumber has advanced by the same count.
                        this.pendingSpots.subList(0, batch.size()).clear();
                    }
                    // Timers and failureCount are reset only after the queue is empty; a send that
                    // throws leaves them to the catch block.
                    this.lastUploadMillis = now;
                    nextRetryMillis = now + MIN_UPLOAD_INTERVAL_MS;
                    failureCount = 0;
                } catch (Exception e) {
                    // Exponential backoff with random jitter of up to a quarter of the delay.
                    long delay = Math.min(MAX_RETRY_DELAY_MS, (1L << Math.min(6, failureCount++)) * BASE_RETRY_DELAY_MS);
                    // failureCount is read before it is incremented: the first failure waits 15 s
                    // plus up to 3.75 s, the second 30 s, and from the seventh on the 900,000 ms
                    // cap applies, since 2^6 × 15,000 is 960,000; floorMod keeps the jitter
                    // non-negative.
                    nextRetryMillis = now + delay + (delay <= 4L ? 0L : Math.floorMod(this.random.nextLong(), Math.max(1L, delay / 4L)));
                    // Spots sent earlier in this round stay removed and the rest wait in the
                    // queue; the caller gets the exception instead of a count.
                    throw e;
                }
            } finally {
                // Runs on success and on failure alike, so the published snapshot matches the
                // queue and the retry time.
                state = new UploadState(this.pendingSpots.size(), nextRetryMillis);
            }
            return sent;
        }
        return 0;
    }

    public static byte[] concatPackets(ArrayList arrayList) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Same id as INITADIF2, followed by a zero placeholder that padAndFinish replaces with the
        // length once all records are appended.
        dataOutputStream.writeShort(20707);
        int i = 0;
        dataOutputStream.writeShort(0);
        int size = arrayList.size();
        while (i < size) {
            Object o = arrayList.get(i);
            i++;
            byteArrayOutputStream.write((byte[]) o);
        }
        return padAndFinish(byteArrayOutputStream);
    }

    public static byte[] buildSpotPacket(Candidate candidate, long value, String label) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        writeFixedString(dataOutputStream, candidate.note, 32);
        // value is written in five bytes, bits 32 to 39 first and then the low 32 bits, so values
        // up to 2^40 - 1 survive; 14,074,000 starts with a zero byte.
        dataOutputStream.writeByte((int) ((value >>> 32) & 255));
        dataOutputStream.writeInt((int) value);
        // The score is rounded and clamped to a signed byte: -12.6 becomes -13 and 200 becomes
        // 127.
        dataOutputStream.writeByte(Math.max(-128, Math.min(127, (int) Math.round(candidate.primaryScore))));
        writeFixedString(dataOutputStream, label, 16);
        writeFixedString(dataOutputStream, candidate.reference, 16);
        dataOutputStream.writeByte(1);
        dataOutputStream.writeInt((int) (candidate.timestamp / 1000));
        return byteArrayOutputStream.toByteArray();
    }

    // Writes a length-prefixed UTF-8 string, cut to maxLength bytes.
    public static void writeFixedString(DataOutputStream dataOutputStream, String text, int maxLength) throws IOException {
        if (text == null) {
            text = "";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The cut counts bytes, not characters, and never goes past 255, so the length fits the
        // single prefix byte; "ABCDEFGH" with maxLength 4 is written as 4 then ABCD, and null as a
        // lone 0.
        int min = Math.min(255, Math.min(maxLength, bytes.length));
        dataOutputStream.writeByte(min);
        dataOutputStream.write(bytes, 0, min);
    }
}
