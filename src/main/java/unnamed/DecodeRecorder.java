package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The decode history on file: each decode batch is written as one entry of a rotating log (a
 * DiagnosticLog on file, opened on the first write), tagged with the receive session it was heard
 * in. The stations and decodes of each mode are counted as they are written, for the station
 * list's summaries. A closed recorder writes nothing.
 */
public class DecodeRecorder {
    public final File file;
    public final boolean tracking;
    public final Writer writer = new Writer();
    public boolean closed;
    public DiagnosticLog log;
    /** The session the entries are tagged with: when the log was opened, "" before that. */
    public String session = "";
    /** The window start of the newest batch seen, written or not. */
    public long lastBatchMillis;
    public final HashMap<FtMode, HashSet<String>> stations = new HashMap<>();
    public final HashMap<FtMode, int[]> decodeCounts = new HashMap<>();
    public final HashMap<FtMode, long[]> lastHeard = new HashMap<>();

    public DecodeRecorder(File file, boolean tracking) {
        this.file = file;
        this.tracking = tracking;
    }

    /** Whether the station summaries are kept for the caller (tracking asked for, not closed). */
    public synchronized boolean isTracking() {
        return tracking && !closed;
    }

    public synchronized StationSummary stationFor(FtMode mode) {
        return summaryFor(mode);
    }

    public synchronized StationSummary summaryFor(FtMode mode) {
        HashSet<String> calls = stations.get(mode);
        int[] decodes = decodeCounts.get(mode);
        long[] heard = lastHeard.get(mode);
        return new StationSummary(mode, calls == null ? 0 : calls.size(), decodes == null ? 0 : decodes[0],
                heard == null ? 0L : heard[0]);
    }

    /** Opens the log file on the first write; a new session starts with it. */
    public synchronized void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Decode recorder is closed.");
        }
        if (log == null) {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            log = new DiagnosticLog(file);
            session = Long.toString(Clock.wallClock.getAsLong());
        }
    }

    public synchronized String currentSession() {
        return session;
    }

    public synchronized void markTime(long millis) {
        if (millis > lastBatchMillis) {
            lastBatchMillis = millis;
        }
    }

    /** Stops writing; queued entries still reach the file. */
    public synchronized void close() {
        closed = true;
        if (log != null) {
            log.close();
        }
    }

    /** Writes batches into the recorder's log and counts what they hold. */
    public final class Writer {
        /** False when nothing was written: the recorder is closed or not open. */
        public boolean append(DecodeBatch batch, String sessionId) {
            synchronized (DecodeRecorder.this) {
                if (closed || log == null || batch == null) {
                    return false;
                }
                List decodes = batch.decodes == null ? java.util.Collections.emptyList() : batch.decodes;
                HashSet<String> calls = stations.computeIfAbsent(batch.mode, mode -> new HashSet<>());
                int[] count = decodeCounts.computeIfAbsent(batch.mode, mode -> new int[1]);
                long[] heard = lastHeard.computeIfAbsent(batch.mode, mode -> new long[1]);
                StringBuilder entry = new StringBuilder("DECODES|session=").append(sessionId)
                        .append("|mode=").append(batch.mode == null ? "" : batch.mode.label)
                        .append("|window=").append(batch.time)
                        .append("|source=").append(batch.frequency == null ? "" : batch.frequency)
                        .append("|band=").append(batch.band == null ? "" : batch.band.name())
                        .append("|count=").append(decodes.size());
                for (Object item : decodes) {
                    Candidate decode = (Candidate) item;
                    entry.append('\n').append(decode.text);
                    if (decode.callsign != null && !decode.callsign.isEmpty()) {
                        calls.add(decode.callsign);
                    }
                    count[0]++;
                }
                if (!decodes.isEmpty() && batch.time > heard[0]) {
                    heard[0] = batch.time;
                }
                log.log(entry.toString());
                return true;
            }
        }
    }
}
