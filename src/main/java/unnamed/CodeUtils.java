/*
 * Shared static helpers: string and StringBuilder concatenation, names and flags for int-coded
 * enums that throw on unknown codes, a point classifier over a polygon and latitude/longitude
 * boxes, non-null list copies, a whitespace test, and release of several resource kinds. Many
 * methods near the end only forward to an earlier helper under another name, so each pair returns
 * the same result. Enum values are 1-based ints: copySequencePrefix turns a count into the list of
 * those codes, and zeroBasedIndex maps a code back to an array index.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Abstract only in form: every member is static, so the class is used without an instance even
 * though it declares Transformer.
 */
public abstract class CodeUtils implements Transformer
{
    /**
     * Appends to the caller's builder, so b keeps the three pieces after the call; the return
     * value is the whole builder content, not just the added text.
     */
    public static String appendThree(StringBuilder b, String one, String two, String three) {
        return b.append(one).append(two).append(three).toString();
    }

    /**
     * Same as appendThree with two pieces; b is also changed in place.
     */
    public static String appendTwo(StringBuilder b, String one, String two) {
        b.append(one);
        b.append(two);
        return b.toString();
    }

    /**
     * Example: buildWithInts(3, 7, "(", ",", ")") returns a builder holding "(3,7)", still open
     * for further appends.
     */
    public static StringBuilder buildWithInts(int first, int second, String prefix, String separator, String suffix) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).append(suffix);
    }

    /**
     * Returns a new builder rather than a String, so callers can keep appending.
     */
    public static StringBuilder startBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder startBuilderThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /**
     * Example: joinIntBetween(5, "#", "!") returns "#5!"; the number is the first parameter but
     * lands in the middle of the text.
     */
    public static String joinIntBetween(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }

    public static String concatThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Uses only the simple class name, so the message is dropped: prefix "Failed: " with an
     * IllegalStateException gives "Failed: IllegalStateException". A null error throws
     * NullPointerException at getClass.
     */
    public static String withExceptionName(String prefix, Throwable error) {
        return prefix.concat(error.getClass().getSimpleName());
    }

    /**
     * Writes into b and returns nothing, unlike the other append helpers.
     */
    public static void appendLong(StringBuilder b, String before, long number, String after) {
        b.append(before).append(number).append(after);
    }

    public static String appendIntAndString(StringBuilder b, int number, String text) {
        return b.append(number).append(text).toString();
    }

    /**
     * Two unrelated steps in one call: the map entry is stored, replacing any earlier value under
     * key, and a fresh empty set sized by capacity is returned; the set does not contain the map
     * value.
     */
    public static <T> HashSet<T> putAndCreateSet(
        final HashMap<String, ColumnSpec> map,
        final String key,
        final ColumnSpec value,
        final int capacity
    ) {
        map.put(key, value);
        return new HashSet<>(capacity);
    }

    /**
     * Codes 1 to 9 map to names; any other code, including 0, reaches throw null, which throws
     * NullPointerException.
     */
    public static String sessionStatusName(
        final int sid
    ) {
        switch (sid) {
            case 1: {
                return "NONE";
            }
            case 2: {
                return "WAITING";
            }
            case 3: {
                return "READY";
            }
            case 4: {
                return "OPERATOR_HELD";
            }
            case 5: {
                return "SESSION_ENDED";
            }
            case 6: {
                return "ANOTHER_QSO_ACTIVE";
            }
            case 7: {
                return "DEADLINE_EXPIRED";
            }
            case 8: {
                return "TARGET_MISSING";
            }
            case 9: {
                return "DECODE_POLICY_REVOKED";
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Holds the codes 1 to 27 in order and limits how many enum codes copySequencePrefix can hand
     * out.
     */
    public static final int[] SEQUENCE = new int[]{1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27};

    /**
     * Returns the first some codes, so some = 3 gives {1, 2, 3}. A value above 27 makes arraycopy
     * throw IndexOutOfBoundsException, and a negative one throws NegativeArraySizeException when
     * the array is created.
     */
    public static int[] copySequencePrefix(
        final int some
    ) {
        final int[] arr = new int[some];
        System.arraycopy(SEQUENCE, 0, arr, 0, some);
        return arr;
    }

    // ---------------------------------------------------------------
    // Region classification: polygon vertices are {longitude, latitude},
    // boxes are {minLatitude, maxLatitude, minLongitude, maxLongitude}.
    // ---------------------------------------------------------------

    public static final double[][] regionPolygon = new double[][]{
        {
            -141.0, 59.9
        }, {
            -141.0, 69.7
        }, {
            -125.0, 74.5
        }, {
            -101.0, 83.2
        }, {
            -61.0, 82.0
        },

        {
            -52.0, 60.0
        }, {
            -52.6, 47.0
        }, {
            -59.8, 43.8
        }, {
            -67.0, 44.7
        }, {
            -71.0, 45.0
        }, {
            -74.7, 44.8
        }, {
            -79.1, 43.1
        }, {
            -82.7, 41.7
        }, {
            -84.8, 46.0
        }, {
            -89.5, 48.0
        },
        {
            -95.2, 49.0
        },

        {
            -123.1, 49.0
        }, {
            -123.5, 48.2
        },
        {
            -128.0, 50.0
        }, {
            -141.0, 59.9
        }
    };

    /**
     * Each box is tested inclusively on all four edges, and in every box the minimum is below the
     * maximum, so no box wraps across the 180° meridian.
     */
    public static final double[][] regionBounds = new double[][]{
        {
            24.0, 49.6, -125.0, -66.0
        }, // contiguous U.S.
        {
            51.0, 72.0, -180.0, -129.0
        }, // Alaska
        {
            18.5, 22.6, -161.0, -154.0
        }, // Hawaii
        {
            17.5, 18.7, -67.5, -65.0
        },   // Puerto Rico / U.S. Virgin Islands
        {
            13.0, 14.0, 144.0, 145.0
        },     // Guam
        {
            -15.0, -10.0, -172.0, -168.0
        }    // American Samoa
    };

    /** Returns 2 inside the polygon, 1 inside one of the boxes, 3 elsewhere. */
    public static int classifyPoint(
        final double latitude,
        final double longitude
    ) {
        // Even–odd ray casting: every polygon edge that a ray from the point toward larger
        // longitude crosses flips inside, so an odd number of crossings means the point is inside.
        boolean inside = false;
        // prev starts at the last vertex so the first pass tests the closing edge; the polygon
        // repeats its first vertex at the end, so that edge has zero height and the straddle test
        // skips it.
        for (int cur = 0, prev = regionPolygon.length - 1; cur < regionPolygon.length; prev = cur++) {
            final double lon1 = regionPolygon[cur][0], lat1 = regionPolygon[cur][1];
            final double lon2 = regionPolygon[prev][0], lat2 = regionPolygon[prev][1];
            // The first test requires the edge to straddle the point's latitude, which also keeps
            // lat2 - lat1 nonzero for the division. The second finds the edge's longitude at that
            // latitude by linear interpolation. For cur (-128.0, 50.0), prev (-123.5, 48.2) and
            // latitude 49.1 that gives 4.5 * -0.9 / -1.8 - 128.0 = -125.75, so a point at
            // longitude -126 counts this crossing.
            if (lat1 > latitude != lat2 > latitude && longitude < (lon2 - lon1) * (latitude - lat1) / (lat2 - lat1) + lon1) {
                inside = !inside;
            }
        }
        // Where the shapes overlap, the polygon wins: a point inside it returns 2 even if a box
        // also contains it, because boxes are only tried outside the polygon.
        if (inside) return 2;
        for (final double[] it : regionBounds) {
            if (latitude >= it[0] && latitude <= it[1]) {
                if (longitude >= it[2] && longitude <= it[3]) {
                    return 1;
                }
            }
        }
        // Points in no shape end here, and so do NaN coordinates, because every comparison with
        // NaN is false.
        return 3;
    }

    /**
     * True for codes 2, 5 and 7, the WORKED_ names in callsignStatusName, so the two methods share
     * one code list; codes outside 1 to 7 throw NullPointerException.
     */
    public static boolean isWorkedStatus(
        final int status
    ) {
        switch (status) {
            case 1: {
                return false;
            }
            case 2: {
                return true;
            }
            case 3: {
                return false;
            }
            case 4: {
                return false;
            }
            case 5: {
                return true;
            }
            case 6: {
                return false;
            }
            case 7: {
                return true;
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Codes 1 to 7 here match callsignStatusLabel and isWorkedStatus case by case, so the three
     * switches must change together when a status is added.
     */
    public static String callsignStatusName(
        final int status
    ) {
        switch (status) {
            case 1: {
                return "NEW_CALLSIGN";
            }
            case 2: {
                return "WORKED_CALLSIGN";
            }
            case 3: {
                return "INELIGIBLE_DIRECTED_CQ";
            }
            case 4: {
                return "ELIGIBLE_POTA_TARGET";
            }
            case 5: {
                return "WORKED_POTA_TARGET";
            }
            case 6: {
                return "ELIGIBLE_SOTA_SUMMIT";
            }
            case 7: {
                return "WORKED_SOTA_SUMMIT";
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * User-facing text for the same codes; an unknown code throws instead of falling back to a
     * default label.
     */
    public static String callsignStatusLabel(
        final int status
    ) {
        switch (status) {
            case 1: {
                return "New CQ";
            }
            case 2: {
                return "Worked today";
            }
            case 3: {
                return "Directed CQ for another area";
            }
            case 4: {
                return "POTA target eligible";
            }
            case 5: {
                return "POTA target worked";
            }
            case 6: {
                return "SOTA summit eligible";
            }
            case 7: {
                return "SOTA summit worked";
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * True only for code 3, which sessionStatusName calls READY. Codes 8 and 9 are valid in
     * sessionStatusName but throw here.
     */
    public static boolean isReadyState(
        final int maybe
    ) {
        switch (maybe) {
            case 1: {
                return false;
            }
            case 2: {
                return false;
            }
            case 3: {
                return true;
            }
            case 4: {
                return false;
            }
            case 5: {
                return false;
            }
            case 6: {
                return false;
            }
            case 7: {
                return false;
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Inverse of timeSourceFromName: for c from 1 to 3, timeSourceFromName(timeSourceName(c)) ==
     * c.
     */
    public static String timeSourceName(
        final int source
    ) {
        switch (source) {
            case 1: {
                return "UNKNOWN";
            }
            case 2: {
                return "MANUAL_ENTERED";
            }
            case 3: {
                return "AUTOMATIC_COMPLETED";
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Inverse of antennaTypeFromName for codes 1 to 4.
     */
    public static String antennaTypeName(
        final int type
    ) {
        switch (type) {
            case 1: {
                return "HORIZONTAL_WIRE";
            }
            case 2: {
                return "VERTICAL";
            }
            case 3: {
                return "DIRECTIONAL";
            }
            case 4: {
                return "OTHER";
            }
            default: {
                throw null;
            }
        }
    }

    public static String fetchErrorName(
        final int error
    ) {
        switch (error) {
            case 1: {
                return "UNAVAILABLE";
            }
            case 2: {
                return "TIMED_OUT";
            }
            case 3: {
                return "CANCELLED";
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Gives the same names as fetchErrorName for 1 to 3, but an unknown code returns the text
     * "null" instead of throwing.
     */
    public static String failureReasonName(
        final int reason
    ) {
        switch (reason) {
            case 1: {
                return "UNAVAILABLE";
            }
            case 2: {
                return "TIMED_OUT";
            }
            case 3: {
                return "CANCELLED";
            }
            default: {
                return "null";
            }
        }
    }

    /**
     * An unknown state likewise returns the text "null" rather than throwing.
     */
    public static String fetchStateName(
        final int state
    ) {
        switch (state) {
            case 1: {
                return "NEVER_FETCHED";
            }
            case 2: {
                return "LIVE";
            }
            case 3: {
                return "RETAINED_AFTER_FAILURE";
            }
            case 4: {
                return "PAUSED";
            }
            default: {
                return "null";
            }
        }
    }

    /**
     * A null name throws NullPointerException with its own message. An unmatched name goes to
     * Failures.fail with the name appended, and 0 is returned only if that call returns normally.
     */
    public static int antennaTypeFromName(
        final String name
    ) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("HORIZONTAL_WIRE")) return 1;
        if (name.equals("VERTICAL")) return 2;
        if (name.equals("DIRECTIONAL")) return 3;
        if (name.equals("OTHER")) return 4;
        Failures.fail("No enum constant app.belleto.app.AntennaProfile.Configuration.".concat(name));
        return 0;
    }

    /**
     * Same scheme as antennaTypeFromName, over the three time-source names.
     */
    public static int timeSourceFromName(
        final String name
    ) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("UNKNOWN")) return 1;
        if (name.equals("MANUAL_ENTERED")) return 2;
        if (name.equals("AUTOMATIC_COMPLETED")) return 3;
        Failures.fail("No enum constant app.belleto.app.ContactTimeSource.".concat(name));
        return 0;
    }

    /**
     * Codes 1 to 3 run from low to high; any other code throws.
     */
    public static String priorityName(
        final int priority
    ) {
        switch (priority) {
            case 1: {
                return "LOW";
            }
            case 2: {
                return "MEDIUM";
            }
            case 3: {
                return "HIGH";
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Maps a 1-based code to an array index, so 3 gives 2. Code 0 throws, but negative codes are
     * not checked: -1 gives -2.
     */
    public static int zeroBasedIndex(
        final int i
    ) {
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }

    /**
     * Copies element by element and throws NullPointerException at the first null. The result is a
     * separate unmodifiable list, so later changes to it do not show through.
     */
    public static <T> List<T> unmodifiableCopy(
        final ArrayList<T> it
    ) {
        final ArrayList<T> copy = new ArrayList<>(it.size());
        for (int i = 0, l = it.size(); i < l; ++i) {
            final T curr = it.get(i);
            Objects.requireNonNull(curr);
            copy.add(curr);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * checked is only tested for null, not stored, and item itself may be null. The return is
     * index + step, so callers can advance a position in the same expression: 4 and 2 give 6, and
     * int overflow wraps.
     */
    public static <T> int addToListAndSum(
        final int index,
        final int step,
        final Object checked,
        final ArrayList<T> list,
        final T item
    ) {
        Objects.requireNonNull(checked);
        list.add(item);
        return index + step;
    }

    /**
     * Takes exactly one element, so the caller must check hasNext first; a null element throws
     * only after it has been consumed from the iterator.
     */
    public static <T> void addNextNonNull(
        final Iterator<T> it,
        final ArrayList<T> copy
    ) {
        final T next = it.next();
        Objects.requireNonNull(next);
        copy.add(next);
    }

    /**
     * Same result as unmodifiableCopy, but walks the list with an iterator, so it suits lists
     * without a cheap get(i).
     */
    public static <T> List<T> copyNonNull(
        final List<T> it
    ) {
        final ArrayList<T> copy = new ArrayList<>(it.size());
        final Iterator<T> i = it.iterator();
        while (i.hasNext()) {
            addNextNonNull(i, copy);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Returns quietly on null; any non-null value goes to Failures.failUnexpected.
     */
    public static void assertNull(
        final Object one
    ) {
        if (one == null) return;
        Failures.failUnexpected();
    }

    /**
     * True for the empty string and for text made only of whitespace code points.
     * Character.isWhitespace excludes non-breaking spaces, so a string of those is not blank. A
     * null text throws NullPointerException.
     */
    public static boolean isBlank(
        final String text
    ) {
        int codePoint;
        for (
            int idx = 0, len = text.length();
            idx < len;
            // a code point may span more than one char
            idx += Character.charCount(codePoint)
        ) {
            codePoint = text.codePointAt(idx);
            if (!Character.isWhitespace(codePoint)) return false;
        }
        return true;
    }

    /**
     * Closes, shuts down, recycles or releases the given resource.
     *
     * @param statement
     */
    public static void closeResource(
        final SqlStatement statement
    ) throws Exception {
        // AutoCloseable is tested first, so an object that is also one of the later kinds is
        // closed through close().
        if (statement instanceof AutoCloseable) {
            statement.close();
            return;
        }
        if (statement instanceof ExecutorService service) {
            // The common pool is left running because the whole process shares it.
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    boolean interrupted = false;
                    // Waits in one-day slices until termination. The first interrupt escalates to
                    // shutdownNow and later ones are swallowed; once waiting ends, the thread's
                    // interrupt flag is set again so callers still see it.
                    while (!terminated) {
                        // wait for all tasks to finish
                        try {
                            terminated = service.awaitTermination(1, TimeUnit.DAYS);
                        } catch (final InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return;
        }
        if (statement instanceof TypedArray typedArray) {
            typedArray.recycle();
            return;
        }
        if (statement instanceof MediaMetadataRetriever retriever) {
            retriever.release();
            return;
        }
        // An object of none of the handled kinds throws IllegalArgumentException.
        if (!((Object) statement instanceof MediaDrm)) {
            throw new IllegalArgumentException();
        }
        ((MediaDrm) (Object) statement).release();
    }

    /**
     * Closes, shuts down, recycles or releases the given resource.
     *
     * @param closeable
     */
    public static void closeAnyResource(
        final AutoCloseable closeable
    ) throws Exception {
        if (closeable instanceof AutoCloseable) {
            closeable.close();
            return;
        }
        if (closeable instanceof ExecutorService service) {
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    boolean interrupted = false;
                    while (!terminated) {
                        // wait for all tasks to finish
                        try {
                            terminated = service.awaitTermination(1, TimeUnit.DAYS);
                        } catch (final InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return;
        }
        if (closeable instanceof TypedArray typedArray) {
            typedArray.recycle();
            return;
        }
        if (closeable instanceof MediaMetadataRetriever retriever) {
            retriever.release();
            return;
        }
        if (closeable instanceof MediaDrm drm) {
            drm.release();
            return;
        }
        // A null closeable fails every instanceof test above and ends here.
        throw new IllegalArgumentException();
    }


    // The same helpers under the names other files call them by.

    public static String appendExceptionName(String prefix, Throwable error) {
        // Both aliases keep only the class name; appendThrowable keeps the message as well.
        return withExceptionName(prefix, error);
    }

    public static String errorMessage(String prefix, Throwable error) {
        return withExceptionName(prefix, error);
    }

    /** Kotlin-style string concatenation of a throwable: its toString, message included. */
    public static String appendThrowable(String prefix, Throwable error) {
        // A null error is concatenated as text, so prefix "E: " gives "E: null".
        return prefix + error;
    }

    public static StringBuilder buildTwo(String first, String second) {
        return startBuilder(first, second);
    }

    public static StringBuilder concatToBuilder(String first, String second) {
        return startBuilder(first, second);
    }

    public static StringBuilder buildThree(String first, String second, String third) {
        return startBuilderThree(first, second, third);
    }

    public static StringBuilder builderOf(String first, String second, String third) {
        return startBuilderThree(first, second, third);
    }

    public static String concat(String first, String second, String third) {
        return concatThree(first, second, third);
    }

    public static String concatWithInt(int number, String prefix, String suffix) {
        return joinIntBetween(number, prefix, suffix);
    }

    public static String toStringInt(int number, String prefix, String suffix) {
        return joinIntBetween(number, prefix, suffix);
    }

    public static String appendAll(StringBuilder b, String one, String two) {
        return appendTwo(b, one, two);
    }

    public static String appendAndBuild(StringBuilder b, String one, String two) {
        return appendTwo(b, one, two);
    }

    public static StringBuilder appendPair(int first, int second, String prefix, String separator, String suffix) {
        return buildWithInts(first, second, prefix, separator, suffix);
    }

    /** The constants 1..count of an enum kept as ints. */
    public static int[] enumValues(int count) {
        // enumValues(4) returns {1, 2, 3, 4}, exactly the codes antennaTypeName accepts.
        return copySequencePrefix(count);
    }

    public static int styleIndex(int code) {
        // styleIndex(1) is 0, and code 0 throws.
        return zeroBasedIndex(code);
    }

    public static int appendNext(int index, int step, Object checked, ArrayList list, Object item) {
        // The int-returning aliases down to appendAndStep behave identically; only their names
        // differ.
        return addToListAndSum(index, step, checked, list, item);
    }

    public static int addAndAdvance(int index, int step, Object checked, ArrayList list, Object item) {
        return addToListAndSum(index, step, checked, list, item);
    }

    public static int addNext(int index, int step, Object checked, ArrayList list, Object item) {
        return addToListAndSum(index, step, checked, list, item);
    }

    public static int appendAndStep(int index, int step, Object checked, ArrayList list, Object item) {
        return addToListAndSum(index, step, checked, list, item);
    }

    /**
     * Same steps as addToListAndSum, but it accepts any List, not just an ArrayList.
     */
    public static int addAndStep(int index, int step, Object checked, List list, Object item) {
        Objects.requireNonNull(checked);
        list.add(item);
        return index + step;
    }

    /**
     * Overload of addNext chosen by parameter types: it consumes one iterator element and adds it,
     * throwing on null.
     */
    public static void addNext(Iterator iterator, List copy) {
        Object next = iterator.next();
        Objects.requireNonNull(next);
        copy.add(next);
    }

    /** Calls or references in free text: split on commas and white space, upper case, blanks dropped. */
    public static List parseCallsigns(String text) {
        // The list is created before the null check, so a null text still yields an empty, mutable
        // list.
        ArrayList calls = new ArrayList();
        if (text == null) {
            return calls;
        }
        // A leading separator makes split return an empty first part, which the isEmpty test
        // drops: " ab1, cd2  ef3" gives [AB1, CD2, EF3]. Locale.US keeps upper-casing the same on
        // every device locale.
        for (String part : text.split("[,\\s]+")) {
            String call = part.trim().toUpperCase(Locale.US);
            if (!call.isEmpty()) {
                calls.add(call);
            }
        }
        return calls;
    }
}
