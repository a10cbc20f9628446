package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The working state of the CW tone tracker: the 160-sample analysis frame of the decimated
 * stream (shortRing, filled up to writePos), the last 24000 decimated samples (wideRing), one
 * power value, keying detector and candidate per 50 Hz tone bin from 300 Hz, the scratch arrays
 * of one analysis pass, and the tracks being decoded. Times are decimated sample indexes.
 */
public final class SignalBuffer {
    /** Tone bins from 300 Hz in 50 Hz steps, up to 1300 Hz. */
    public static final int BIN_COUNT = 21;
    public static final int FRAME_SAMPLES = 160;
    public static final int WIDE_SAMPLES = 24000;

    public final short[] shortRing = new short[FRAME_SAMPLES];
    public final short[] wideRing = new short[WIDE_SAMPLES];
    public final double[] magnitudes = new double[BIN_COUNT];
    public final double[] sortedMags = new double[BIN_COUNT];
    // Neighbour powers of one peak, 2 to 5 bins away on either side.
    public final double[] pairScratch = new double[11];
    public final boolean[] activeFlags = new boolean[BIN_COUNT];
    public final boolean[] candidateFlags = new boolean[BIN_COUNT];
    public final boolean[] freeFlags = new boolean[BIN_COUNT];
    public final Candidate2[] candidates = new Candidate2[BIN_COUNT];
    public final KeyingDetector[] peaks = new KeyingDetector[BIN_COUNT];
    public final ArrayList<Track> tracks = new ArrayList<>();
    public int writePos;
    public int sinceLast;
    public int nextId;
    public boolean started;
    public long startTime;
    public long lastEnd;
    public long latestIndex = -1L;

    public SignalBuffer() {
        for (int i = 0; i < BIN_COUNT; i++) {
            peaks[i] = new KeyingDetector();
        }
    }

    /** Forgets the stream: frame, rings, detectors, candidates and tracks. Track ids keep counting. */
    public void reset() {
        Arrays.fill(shortRing, (short) 0);
        Arrays.fill(wideRing, (short) 0);
        Arrays.fill(magnitudes, 0.0);
        Arrays.fill(sortedMags, 0.0);
        Arrays.fill(pairScratch, 0.0);
        Arrays.fill(activeFlags, false);
        Arrays.fill(candidateFlags, false);
        Arrays.fill(freeFlags, false);
        Arrays.fill(candidates, null);
        for (KeyingDetector detector : peaks) {
            detector.reset();
        }
        tracks.clear();
        writePos = 0;
        sinceLast = 0;
        started = false;
        startTime = 0L;
        lastEnd = 0L;
        latestIndex = -1L;
    }

    /**
     * Key-down detection for one tone bin. It follows the bin's quiet level and its keyed level
     * (in decibels, so a strong and a weak signal are treated alike) and reports key down while
     * the power is above the middle of the two, with 3 dB of hysteresis so noise at the threshold
     * does not chatter.
     */
    public static final class KeyingDetector {
        public double floorDb = Double.NaN;
        public double peakDb = Double.NaN;
        public boolean keyed;

        public boolean update(double power) {
            double db = 10.0 * Math.log10(Math.max(power, 1.0));
            if (Double.isNaN(floorDb)) {
                floorDb = db;
                peakDb = db;
                keyed = false;
                return false;
            }
            // The floor drops at once and rises slowly; the peak does the reverse.
            floorDb = db < floorDb ? db : floorDb + 0.05 * (db - floorDb);
            peakDb = db > peakDb ? db : peakDb + 0.02 * (db - peakDb);
            double span = peakDb - floorDb;
            // Less than 6 dB between quiet and keyed is no keying at all.
            if (span < 6.0) {
                keyed = false;
                return false;
            }
            double middle = floorDb + span / 2.0;
            keyed = keyed ? db > middle - 1.5 : db > middle + 1.5;
            return keyed;
        }

        public void reset() {
            floorDb = Double.NaN;
            peakDb = Double.NaN;
            keyed = false;
        }
    }
}
