/*
 * Builds and holds a 21-point frequency plan for an SWR sweep over a band. create() validates the
 * inputs and collects the mandatory frequencies: the union's start and end, FT8, FT4, the mode's
 * target and the start of each enabled segment. It checks that each lies in some segment, spreads
 * 21 points along the segments whose enabled flag is false, then swaps in any missing mandatory
 * frequency for its nearest free point. The constructor copies the lists into unmodifiable ones
 * and orders the points by LongDistanceFunction, then LongKeyFunction(12).
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public final class SweepPlan {
    public final FtMode mode;
    public final double swrThreshold;
    public final SweepProfile constraints;
    public final PrefixInfo settings;
    /**
     * The same list object as frequencies.
     */
    public final List orderedPoints;
    public final List safeIntervals;
    public final List sweepPoints;
    public final Band bandLimits;
    public final long targetFrequency;
    // The same values under the names the sweep runner reads: the band, the SWR limit and the
    // frequencies in measuring order.
    public final Band band;
    public final double swrLimit;
    public final List frequencies;
    // How each point reaches the radio: the profile's channel 2 sends the carrier as audio
    // audioHz above the dial, any other channel tunes the dial to the point.
    public final FrequencyPlan offsetPlan;

    public SweepPlan(final Band bandLimits, final FtMode mode, final PrefixInfo settings, final SweepProfile constraints, final List safeIntervals, final ArrayList sweepPoints, final LinkedHashSet linkedHashSet, final double swrThreshold) {
        this.bandLimits = bandLimits;
        this.mode = mode;
        this.targetFrequency = bandLimits.frequencyFor(mode);
        this.settings = settings;
        this.constraints = constraints;
        this.safeIntervals = Collections.unmodifiableList(new ArrayList(safeIntervals));
        this.sweepPoints = Collections.unmodifiableList(new ArrayList(sweepPoints));
        Collections.unmodifiableSet(new LinkedHashSet<Object>(linkedHashSet));
        this.swrThreshold = swrThreshold;
        final ArrayList<Object> list = new ArrayList<Object>(sweepPoints);
        // The key function receives this during construction, so only the fields assigned above,
        // such as targetFrequency, are set when it runs.
        final Comparator distanceComparator = Comparator.comparingLong(new LongDistanceFunction(this));
        list.sort(distanceComparator.thenComparingLong(new LongKeyFunction(12)));
        this.orderedPoints = Collections.unmodifiableList((List<?>)list);
        this.band = bandLimits;
        this.swrLimit = swrThreshold;
        this.frequencies = this.orderedPoints;
        this.offsetPlan = new FrequencyPlan(constraints.channel, constraints.audioHz);
    }

    public static SweepPlan create(final Band band, final FtMode mode, final PrefixInfo prefixInfo, final SweepProfile sweepProfile, final List list, final double n) {
        if (band == null || mode == null || sweepProfile == null || list.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("Complete SWR sweep plan inputs are required.");
            return null;
        }
        // The threshold must be finite and at least 1.0; NaN, infinities and smaller values are
        // rejected.
        if (!Double.isFinite(n) || n < 1.0) {
            RemoteDataLoader.throwIllegalMessage("A valid SWR usability threshold is required.");
            return null;
        }
        final long frequencyFor = band.frequencyFor(mode);
        final long ft8Frequency = band.ft8Frequency;
        final long ft4Frequency = band.ft4Frequency;
        // The union's edges are taken from the first and last segments as they are listed.
        final long start = ((SafeSweepSegment) list.get(0)).start;
        final long end = ((SafeSweepSegment) list.get(list.size() - 1)).end;
        // Keeps insertion order and collapses duplicates, for example when the mode target equals
        // the FT8 frequency.
        final LinkedHashSet<Long> set = new LinkedHashSet<Long>();
        set.add(start);
        set.add(end);
        set.add(ft8Frequency);
        set.add(ft4Frequency);
        set.add(frequencyFor);
        for (final SafeSweepSegment safeSweepSegment : (List<SafeSweepSegment>) list) {
            if (safeSweepSegment.enabled) {
                set.add(safeSweepSegment.start);
            }
        }
        // Every mandatory frequency must lie inside at least one segment
        checkPoints:
        for (final long longValue : set) {
            final Iterator iterator2 = list.iterator();
            while (iterator2.hasNext()) {
                if (((SafeSweepSegment) iterator2.next()).contains(longValue)) {
                    continue checkPoints;
                }
            }
            String appendTwo = "A mandatory safe edge";
            // The label checks the mode target first, then FT8, then FT4; anything else, including
            // the union edges and enabled segment starts, is reported as a safe edge.
            if (longValue == band.frequencyFor(mode)) {
                appendTwo = "The selected mode target";
            }
            else if (longValue == ft8Frequency) {
                appendTwo = "The standard FT8 frequency";
            }
            else if (longValue == ft4Frequency) {
                appendTwo = "The standard FT4 frequency";
            }
            throw new IllegalArgumentException(CodeUtils.appendTwo(new StringBuilder(), appendTwo, " is outside the regulatory-safe sweep union."));
        }
        // n2 sums end minus start over the segments whose enabled flag is false; enabled segments
        // add 0.
        long n2 = 0L;
        final Iterator iterator3 = list.iterator();
        while (iterator3.hasNext()) {
            final SafeSweepSegment safeSweepSegment2 = (SafeSweepSegment) iterator3.next();
            final boolean enabled = safeSweepSegment2.enabled;
            long n3;
            if (enabled) {
                n3 = 0L;
            }
            else {
                n3 = safeSweepSegment2.end - safeSweepSegment2.start;
            }
            n2 += n3;
        }
        TreeSet set2;
        // Below a combined length of 20 the point set stays empty, so the size check below fails
        // with the 21-unique-points error.
        if (n2 < 20L) {
            set2 = new TreeSet();
        }
        else {
            set2 = new TreeSet();
            // Spread 21 points evenly over the combined length of the open segments
            for (int i = 0; i < 21; ++i) {
                // The target offset lies i/20 of the way along the combined length, rounded; for
                // example, n2 = 1000 and i = 7 give 350.
                long round = Math.round((double) n2 * i / 20.0);
                final Iterator<SafeSweepSegment> iterator5 = list.iterator();
                SafeSweepSegment previous = null;
                long end2;
                while (true) {
                    if (!iterator5.hasNext()) {
                        if (previous == null) {
                            RemoteDataLoader.throwIllegalMessage("A continuous safe interval is required for a 21-point sweep.");
                            return null;
                        }
                        end2 = previous.end;
                        break;
                    }
                    final SafeSweepSegment next = iterator5.next();
                    final boolean enabled2 = next.enabled;
                    final long start2 = next.start;
                    if (enabled2) {
                        continue;
                    }
                    long n4;
                    if (enabled2) {
                        n4 = 0L;
                    }
                    else {
                        n4 = next.end - start2;
                    }
                    // Walks the counted segments, subtracting each length until the offset fits.
                    // With lengths 200 then 500, an offset of 350 passes the first (150 left) and
                    // lands at the second's start + 150. Because the test is <=, i = 20 lands
                    // exactly on the last counted segment's end.
                    if (round <= n4) {
                        end2 = start2 + round;
                        break;
                    }
                    round -= n4;
                    previous = next;
                }
                set2.add(end2);
            }
        }
        // Points that round to the same frequency merge in the TreeSet, leaving fewer than 21 and
        // failing here.
        if (set2.size() != 21) {
            RemoteDataLoader.throwIllegalMessage("The safe-frequency union cannot produce 21 unique test points.");
            return null;
        }
        // Replace the nearest free point with each mandatory frequency that is missing
        final HashSet<Object> set3 = new HashSet<Object>();
        // set3 records the mandatory frequencies already placed, so a later one cannot displace
        // them.
        for (final long longValue2 : set) {
            if (set2.contains(longValue2)) {
                set3.add(longValue2);
            }
            else {
                final Iterator iterator7 = set2.iterator();
                long n5 = Long.MAX_VALUE;
                Object o = null;
                while (iterator7.hasNext()) {
                    final Object for2 = iterator7.next();
                    final long longValue3 = (long)for2;
                    // Points equal to the union's start or end and placed mandatory points are
                    // never replaced. The nearest point wins, with ties going to the lower
                    // frequency; for example, for 175 between 150 and 200, the point 150 is
                    // replaced.
                    if (longValue3 != start && longValue3 != end && !set3.contains(for2)) {
                        long n6 = 0L;
                        if (longValue3 >= longValue2) {
                            n6 = longValue3 - longValue2;
                        }
                        else {
                            n6 = longValue2 - longValue3;
                        }
                        if (o == null || (n6 < n5) || (n6 == n5 && longValue3 < (long)o)) {
                            n5 = n6;
                            o = for2;
                        }
                    }
                }
                // No free candidate means the remaining mandatory frequencies outnumber the
                // replaceable points.
                if (o == null) {
                    RemoteDataLoader.throwIllegalMessage("The mandatory sweep frequencies cannot fit a 21-point plan.");
                    return null;
                }
                set2.remove(o);
                set2.add(longValue2);
                set3.add(longValue2);
            }
        }
        // Each swap removes one point and adds one; this confirms the count is still 21 and that
        // every mandatory frequency is in.
        if (set2.size() != 21 || !set2.containsAll(set)) {
            RemoteDataLoader.throwIllegalMessage("The exact mandatory 21-point plan is unavailable.");
            return null;
        }
        // set2 arrives in ascending order; the constructor keeps that copy as sweepPoints and
        // re-sorts another for orderedPoints.
        return new SweepPlan(band, mode, prefixInfo, sweepProfile, list, new ArrayList<Object>(set2), set, n);
    }
}
