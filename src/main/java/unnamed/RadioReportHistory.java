package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The recent decodes of one station (RadioQso.reportHistory): its time offsets, audio
 * frequencies, SNRs and spot times, appended and trimmed together by RadioQso.applySpot under
 * this object's monitor. DecodeSummary takes the expected frequency and time offset of the
 * station's next decode, with their tolerances, from it; SpotSummary its recent SNRs.
 */
public final class RadioReportHistory {
    /** Time offsets (DT) of the samples, in seconds. */
    public final ArrayDeque first;
    /** Audio frequencies of the samples, in Hz. */
    public final ArrayDeque second;
    /** SNRs of the samples, in dB. */
    public final ArrayDeque third;
    /** Spot times of the samples, in milliseconds. */
    public final ArrayDeque fourth;
    /** The mode the samples were taken in; a decode in another mode drops them. */
    public FtMode fifth;

    public RadioReportHistory() {
        first = new ArrayDeque<>();
        second = new ArrayDeque<>();
        third = new ArrayDeque<>();
        fourth = new ArrayDeque<>();
    }

    /**
     * Needs a non-empty deque; an empty one fails at get(-1). An even count averages the middle
     * pair and rounds half up. Example: 50 and 51 give 51.
     */
    public static int medianInt(ArrayDeque deque) {
        ArrayList list = new ArrayList<>(deque);
        Collections.sort(list);
        int middle = list.size() / 2;
        if ((list.size() & 1) == 1) {
            return (Integer) list.get(middle);
        }
        int lower = (Integer) list.get(middle - 1);
        return Math.round((((Integer) list.get(middle)).intValue() + lower) / 2.0F);
    }

    /**
     * Sorts the given list in place. Like medianInt, it needs at least one element.
     */
    public static double medianDouble(ArrayList list) {
        Collections.sort(list);
        int middle = list.size() / 2;
        if ((list.size() & 1) == 1) {
            return (Double) list.get(middle);
        }
        double lower = (Double) list.get(middle - 1);
        return ((Double) list.get(middle) + lower) / 2.0;
    }

    public synchronized int sampleCount() {
        // Only as many samples as both deques hold are counted.
        return Math.min(((ArrayDeque) first).size(), ((ArrayDeque) second).size());
    }

    public synchronized void copyFrom(RadioReportHistory other) {
        fifth = null;
        ((ArrayDeque) first).clear();
        ((ArrayDeque) second).clear();
        ((ArrayDeque) third).clear();
        ((ArrayDeque) fourth).clear();
        synchronized (other) {
            fifth = (FtMode) other.fifth;
            ((ArrayDeque) first).addAll((ArrayDeque) other.first);
            ((ArrayDeque) second).addAll((ArrayDeque) other.second);
            ((ArrayDeque) third).addAll((ArrayDeque) other.third);
            ((ArrayDeque) fourth).addAll((ArrayDeque) other.fourth);
            return;
        }
    }

    /** Samples recorded within the last five minutes before the given time. */
    public ArrayList recentSamples(long now) {
        ArrayDeque times = (ArrayDeque) fourth;
        ArrayList list = new ArrayList<>();
        ArrayDeque values = (ArrayDeque) this.third;
        if (!values.isEmpty() && !times.isEmpty()) {
            long max = Math.max(0L, 300000L);
            Iterator valueIterator = values.iterator();
            Iterator timeIterator = times.iterator();
            while (valueIterator.hasNext() && timeIterator.hasNext()) {
                Double sample = (Double) valueIterator.next();
                double value = sample;
                long age = now - (Long) timeIterator.next();
                if (Double.isFinite(value) && age >= 0L && age <= max) {
                    list.add(sample);
                }
            }
        }
        return list;
    }

    public synchronized int medianDelayMillis(int fallback) {
        if (!((ArrayDeque) this.first).isEmpty()) {
            ArrayDeque samples = (ArrayDeque) this.first;
            // Samples are in seconds and the result is in milliseconds. Example: a median of 0.42
            // gives 420. An empty deque returns the fallback.
            fallback = (int) Math.round(medianDouble(new ArrayList<>(samples)) * 1000.0);
        }
        return fallback;
    }

    /** 90th percentile deviation from the median plus margin, clamped to 0.35..1.8 s. */
    public synchronized int spreadMillis(int fallback) {
        if (((ArrayDeque) this.first).size() < 3) {
            return fallback;
        }
        ArrayDeque samples = (ArrayDeque) this.first;
        // The list is a copy because medianDouble sorts its argument in place.
        double median = medianDouble(new ArrayList<>(samples));
        ArrayList deviations = new ArrayList<>();
        for (Double sample : (ArrayDeque<Double>) this.first) {
            deviations.add(Double.valueOf(Math.abs(sample.doubleValue() - median)));
        }
        Collections.sort(deviations);
        return (int) Math.round(Math.max(0.35,
                Math.min(1.8,
                ((Double) deviations.get(Math.min(deviations.size() - 1, (int) Math.floor(deviations.size() * 0.9)))).doubleValue() + 0.2))
                * 1000.0);
    }

    public synchronized int medianLatency(int fallback) {
        return !((ArrayDeque) second).isEmpty() ? medianInt((ArrayDeque) second) : fallback;
    }

    /** 90th percentile deviation from the median plus margin, clamped to 50..125 ms. */
    public int latencyTolerance() {
        synchronized (this) {
            if (((ArrayDeque) second).size() >= 3) {
                int median = medianInt((ArrayDeque) second);
                ArrayList deviations = new ArrayList<>();
                for (Integer sample : (ArrayDeque<Integer>) second) {
                    deviations.add(Integer.valueOf(Math.abs(sample.intValue() - median)));
                }
                Collections.sort(deviations);
                return Math.max(50,
                        Math.min(125,
                        ((Integer) deviations.get(Math.min(deviations.size() - 1, (int) Math.floor(deviations.size() * 0.9)))).intValue()
                        + 35));
            }
        }
        return 75;
    }
}
