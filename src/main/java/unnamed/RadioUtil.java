/*
 * Static helpers that turn small integer codes into fixed labels and parse two of those labels
 * back, pack interleaved PCM audio down to its first channel in place, build strings from parts,
 * and close an AutoCloseable. Most code mappings throw on an unknown code, but reasonName returns
 * the text "null" instead.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class RadioUtil {
    /**
     * Modes 1 and 2 are their own channel counts; any other mode throws a NullPointerException, so
     * compactFrames fails before checking lengths.
     */
    public static int channelCount(int mode) {
        switch (mode) {
            case 2:
                return 2;
            case 1:
                return 1;
            default:
                throw null;
        }
    }

    public static final int compactFrames(
            short[] samples,
            int channelMode,
            int validLength) {
        int channels = channelCount(channelMode);
        // The length must fit the buffer and hold whole frames: with two channels, 7 samples are
        // rejected and 6 pass.
        if (validLength < 0
                || validLength > samples.length
                || validLength % channels != 0) {
            ArgumentChecks.throwIllegalMessage(
                    "RX audio must contain complete PCM frames.");
            return 0;
        }
        // Mono data needs no packing, so its sample count is already the frame count.
        if (channelMode == 1) return validLength;
        // Keeps the first channel's sample of every frame, packed at the start of the buffer.
        int frames = validLength / channels;
        // Packing in place works because the read index index*channels is never behind the write
        // index. For [L0,R0,L1,R1,L2,R2] with length 6 the start becomes [L0,L1,L2] and 3 is
        // returned; slots past the count keep their old samples.
        for (int index = 0; index < frames; index++)
            samples[index] = samples[index * channels];
        return frames;
    }

    /**
     * Jurisdictions 1 and 2 each map to a fixed revision identifier; any other value throws.
     */
    public static String regulationRevision(int jurisdiction) {
        switch (jurisdiction) {
            case 1:
                return "FCC-47-CFR-97-2026-09-04";
            case 2:
                return "ISED-RBR-4-Issue-3-2026-09-04";
            default:
                throw null;
        }
    }

    /**
     * Uses the same jurisdiction codes as regulationRevision.
     */
    public static String allocationName(int jurisdiction) {
        switch (jurisdiction) {
            case 1:
                return "U.S. General privileges";
            case 2:
                return "Canadian RBR-4 allocations";
            default:
                throw null;
        }
    }

    /**
     * Codes run from 1 Collecting through 2 Low and 3 Medium to 4 High.
     */
    public static String priorityLabel(int priority) {
        switch (priority) {
            case 1:
                return "Collecting";
            case 4:
                return "High";
            case 3:
                return "Medium";
            case 2:
                return "Low";
            default:
                throw null;
        }
    }

    /**
     * Inverse of parsePageKind: codes 1 and 2 give back the names it accepts.
     */
    public static String destinationName(int kind) {
        switch (kind) {
            case 1:
                return "DESTINATION";
            case 2:
                return "LOGGING_SERVICES";
            default:
                throw null;
        }
    }

    /**
     * Unlike the other mappings, an unknown code returns the four-letter string "null" rather than
     * throwing.
     */
    public static String reasonName(int reason) {
        switch (reason) {
            case 1:
                return "USED";
            case 3:
                return "CANCELED";
            case 2:
                return "OPERATOR_OVERRIDE";
            case 4:
                return "SUPERSEDED";
            case 5:
                return "SAFETY_OR_CONNECTION_HOLD";
            case 6:
                return "DEADLINE_MISS";
            case 7:
                return "PREPARATION_FAILURE";
            case 8:
                return "UNKNOWN";
            default:
                return "null";
        }
    }

    public static int hashCombine(
            long second,
            int first,
            int multiplier) {
        // Adds first to Long.hashCode(second) and scales the sum; for second 5, first 3 and
        // multiplier 31 this is (3 + 5) * 31 = 248, and large values wrap within int range.
        return (first + java.lang.Long.hashCode(second)) * multiplier;
    }

    public static String concatWithInts(int first, int second, String prefix, String separator) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    public static String concatWithInt(int number, String prefix) {
        return new StringBuilder(prefix).append(number).toString();
    }

    /**
     * Appends value, prefix, separator and result in that order, with the DisplayValue arguments
     * in their string form.
     */
    public static String concatWithObject(String value, DisplayValue prefix, String separator, DisplayValue result) {
        return new StringBuilder(value).append(prefix).append(separator).append(result).toString();
    }

    /**
     * Changes the caller's builder and returns its whole text, not only the appended part.
     */
    public static String appendLong(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * A non-null resource is closed through its own close() and the method returns; a null
     * resource falls through every check and ends in IllegalArgumentException.
     */
    public static void closeResource(AutoCloseable resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorService service = (ExecutorService) resource;
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    boolean interrupted = false;
                    // Waits for termination; the first interrupt forces shutdown and is restored afterwards.
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
            return;
        }
        if (!(resource instanceof MediaDrm)) {
            throw new IllegalArgumentException();
        }
        ((MediaDrm) resource).release();
    }

    /**
     * Matching is exact and case-sensitive: "TIMED" gives 1, "ACTIVATION" 2 and "PERMANENT" 3.
     * Null throws NullPointerException, and any other name is reported through ArgumentChecks with
     * the name in the message.
     */
    public static int parseScope(final java.lang.String name) {
        if (name != null) {
            if (name.equals("TIMED")) return 1;
            if (name.equals("ACTIVATION")) return 2;
            if (name.equals("PERMANENT")) return 3;
            ArgumentChecks.throwIllegalMessage(
                    "No enum constant app.belleto.app.StationIgnorePolicy.Scope.".concat(name));
            return 0;
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Accepts exactly the names destinationName produces, so destinationName(2) parses back to 2.
     */
    public static int parsePageKind(final java.lang.String name) {
        if (name != null) {
            if (name.equals("DESTINATION")) return 1;
            if (name.equals("LOGGING_SERVICES")) return 2;
            ArgumentChecks.throwIllegalMessage(
                    "No enum constant app.belleto.app.WorkspaceNavigationController.PageKind.".concat(name));
            return 0;
        } else {
            throw new NullPointerException("Name is null");
        }
    }
}
