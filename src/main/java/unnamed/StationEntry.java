package unnamed;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * One station under its call, in the three places that keep stations: the fox caller queue (a
 * caller with its mode, slot, frequency, SNR and when it was queued), the station index of the
 * spot and QSO stores (the records heard from it, newest last) and the TQSL backup parser (a
 * certificate with its call and DXCC entity). callSign is the same value as callsign.
 */
public final class StationEntry {
    /** The station index keeps this many records per station; older ones are dropped first. */
    public static final int MAX_RECORDS = 16;

    public final String callsign;
    public final String callSign;
    public final FtMode mode;
    public final TimeSlot slot;
    public final long frequency;
    public final int snr;
    public final long queuedAt;
    public final String dxcc;
    public final X509Certificate certificate;
    public final ArrayList records = new ArrayList();
    public long updatedAt;

    /** A caller of the fox queue. */
    public StationEntry(String callsign, FtMode mode, TimeSlot slot, long frequency, int snr, long queuedAt) {
        this.callsign = callsign;
        this.callSign = callsign;
        this.mode = mode;
        this.slot = slot;
        this.frequency = frequency;
        this.snr = snr;
        this.queuedAt = queuedAt;
        this.dxcc = "";
        this.certificate = null;
        this.updatedAt = queuedAt;
    }

    /** A station of the index, before anything is recorded for it. */
    public StationEntry(String callsign, FtMode mode) {
        this(callsign, mode, null, 0L, 0, 0L);
    }

    /** A certificate of a TQSL backup. */
    public StationEntry(String callSign, String dxcc, X509Certificate certificate) {
        this.callsign = callSign;
        this.callSign = callSign;
        this.mode = null;
        this.slot = null;
        this.frequency = 0L;
        this.snr = 0;
        this.queuedAt = 0L;
        this.dxcc = dxcc;
        this.certificate = certificate;
    }

    /** The newest record of the station, or null when none is kept. */
    public StationRecord latest() {
        return records.isEmpty() ? null : (StationRecord) records.get(records.size() - 1);
    }

    /** Keeps a record as the newest, dropping the oldest beyond MAX_RECORDS. */
    public void add(StationRecord record) {
        records.add(record);
        while (records.size() > MAX_RECORDS) {
            records.remove(0);
        }
        updatedAt = Math.max(updatedAt, record.lastHeard);
    }

    /**
     * A spot of the station: the newest record is marked heard at the spot's time (now when the
     * spot carries none), and takes the spot's grid as its name when it had none.
     */
    public void update(SpotMessage spot, long now) {
        long heardAt = spot.timestampSeconds > 0L ? spot.timestampSeconds * 1000L : now;
        StationRecord record = latest();
        if (record == null) {
            record = new StationRecord();
            record.callsign = callsign;
            record.mode = mode;
            record.timestamp = heardAt;
            records.add(record);
        }
        record.lastHeard = Math.max(record.lastHeard, heardAt);
        if ((record.name == null || record.name.isEmpty()) && spot.grid != null) {
            record.name = spot.grid;
        }
        updatedAt = Math.max(updatedAt, heardAt);
    }

    @Override
    public String toString() {
        return callsign + (mode == null ? "" : " " + mode.label);
    }
}
