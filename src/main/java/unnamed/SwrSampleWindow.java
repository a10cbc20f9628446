/*
 * Bounded ArrayDeque used in one of two ways: a one-second window of at most eight SWR samples
 * that yields a median final SWR, or a list of at most 16 decode loss records keyed by timestamp
 * and mode. Each method casts elements to its own record type, so one instance must stay with
 * either recordSample and computeFinalSwr or recordLoss and describeLossWindows.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class SwrSampleWindow {
    // Holds either SWR samples or decode loss records, depending on how it is used.
    public final ArrayDeque entries;

    /**
     * Both branches create the same empty deque; kind has no other effect.
     */
    public SwrSampleWindow(int kind) {
        switch (kind) {
            case 1:
                this.entries = new ArrayDeque<>();
                return;
            default:
                this.entries = new ArrayDeque<>();
                return;
        }
    }

    public void recordSample(long timeMs, MeterReadings r) {
        // Samples older than one second are pruned before adding: at timeMs 5000, anything stamped
        // below 4000 is dropped.
        long windowStart = timeMs - 1000L;
        while (!this.entries.isEmpty() && ((SwrSample)this.entries.peekFirst()).timestamp < windowStart) {
            this.entries.removeFirst();
        }
        Double swr = r.swr;
        // Null, non-finite or below-1.0 readings are discarded, but only after pruning has run.
        if (swr == null || !Double.isFinite(swr) || swr < 1.0) {
            return;
        }
        this.entries.addLast(new SwrSample(timeMs, r));
        // Caps the window at the eight newest samples.
        while (this.entries.size() > 8) {
            this.entries.removeFirst();
        }
    }

    public void recordLoss(DecodeJob d, int code) {
        FtMode mode = d.mode;
        long timestamp = d.timestamp;
        DecodeRecord entry = null;
        // Linear search for a record with the same timestamp and the identical mode, so repeated
        // losses add to one record.
        for (Object element : this.entries) {
            DecodeRecord candidate = (DecodeRecord)element;
            if (candidate.timestamp != timestamp || candidate.owner != mode) continue;
            entry = candidate;
            break;
        }
        if (entry == null) {
            // When 16 records are held, the oldest is evicted to make room.
            if (this.entries.size() == 16) {
                this.entries.removeFirst();
            }
            entry = new DecodeRecord(timestamp, mode);
            this.entries.addLast(entry);
        }
        // Index 0, 1 or 2 picks rxCount, txCount or errorCount; any other index leaves the new or
        // found record unchanged.
        switch (CodeUtils.zeroBasedIndex(code)) {
            case 0: {
                ++entry.rxCount;
                break;
            }
            case 1: {
                ++entry.txCount;
                break;
            }
            case 2: {
                ++entry.errorCount;
                break;
            }
        }
    }

    public MeterReadings computeFinalSwr(long timeMs, double stationSwrLimit, String action) {
        try {
            long windowStart = timeMs - 1000L;
            while (!this.entries.isEmpty() && ((SwrSample)this.entries.peekFirst()).timestamp < windowStart) {
                this.entries.removeFirst();
            }
            String label = action != null && !action.trim().isEmpty() ? action.trim() : "Auto Tune";
            // Needs at least three in-window samples; otherwise it throws an IOException naming
            // the label, which is "Auto Tune" for a null or blank action.
            if (this.entries.size() < 3) {
                throw new IOException(label + " completed without three valid final SWR samples.");
            }
            if (!Double.isFinite(stationSwrLimit) || stationSwrLimit < 1.0) {
                throw new IOException(label + " has no valid configured SWR limit.");
            }
            ArrayList<Double> swrValues = new ArrayList<Double>();
            for (Object element : this.entries) {
                swrValues.add(((SwrSample)element).payload.swr);
            }
            Collections.sort(swrValues);
            // Median: samples 1.2, 1.5, 1.9 and 2.0 give (1.5 + 1.9) / 2 = 1.7; an odd count takes
            // the middle value.
            double finalSwr = swrValues.size() % 2 == 0 ? (swrValues.get(swrValues.size() / 2 - 1) + swrValues.get(swrValues.size() / 2)) / 2.0 : swrValues.get(swrValues.size() / 2);
            // Above the limit, raiseIo is called; null is returned only if that call returns.
            if (finalSwr > stationSwrLimit) {
                SpotClient.raiseIo(String.format(Locale.US, "%s final SWR %.2f exceeds the verified %.2f limit.", label, finalSwr, stationSwrLimit));
                return null;
            }
            MeterReadings latest = ((SwrSample)this.entries.peekLast()).payload;
            // Copies the newest sample's other readings, puts in the median SWR and FALSE, and
            // appends FINAL_MEDIAN=<value>; to raw.
            return new MeterReadings(latest.power, latest.powerPercent, finalSwr, Boolean.FALSE, latest.swrLock, latest.alcPercent, latest.raw + "FINAL_MEDIAN=" + finalSwr + ";");
        }
        catch (Throwable throwable) {
            // Lets the checked IOExceptions above leave without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    public String describeLossWindows() {
        StringBuilder sb = new StringBuilder("Decode queue loss windows (last 16):");
        if (this.entries.isEmpty()) {
            return sb.append(" none").toString();
        }
        for (Object element : this.entries) {
            DecodeRecord entry = (DecodeRecord)element;
            // rxCount, txCount and errorCount print as rejected, evicted and superseded.
            sb.append("\n  ").append((Object)entry.owner).append("/").append(entry.timestamp).append(" rejected=").append(entry.rxCount).append(" evicted=").append(entry.txCount).append(" superseded=").append(entry.errorCount);
        }
        return sb.toString();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
