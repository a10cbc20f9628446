/*
 * Converts small integer codes to and from constant names, combines hash values, and shuts down or
 * releases resources of several kinds. The name parsers return 1-based codes in the order their
 * names are tested. The code-to-name switches raise NullPointerException through throw null for
 * any code outside their range. The three release methods share one order: close an AutoCloseable
 * first, then shut down any ExecutorService except the common pool and wait for it to end. The two
 * Object-typed ones then fall back to Android release calls and reject any other type with
 * IllegalArgumentException.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class EnumCodes {

    /**
     * Trims and upper-cases the input with Locale.US before the exact-match lookup, so " pending "
     * becomes "PENDING" and maps to 2; null is turned into an empty string, which matches no name.
     */
    public static int parseLogbookState(String state) {
        try {
            String normalized = state == null ? "" : state.trim().toUpperCase(Locale.US);
            return logbookStateFromName(normalized);
        } catch (IllegalArgumentException ignored) {
            // Any IllegalArgumentException raised while mapping falls back to 5, the same code
            // that BLOCKED maps to.
            return 5;
        }
    }

    /**
     * Only 1, 2 and 3 have labels; 0, negative values and anything above 3 reach throw null and
     * raise NullPointerException.
     */
    public static String scanModeLabel(int scanMode) {
        return switch (scanMode) {
            case 1 -> "Tune";
            case 2 -> "Auto Tune";
            case 3 -> "SWR Sweep";
            default -> throw null;
        };
    }

    /**
     * Adds the value's hash and then multiplies by the prime; a null value adds 0, so hash 1,
     * prime 31, null gives 31.
     */
    public static int hashCombineString(int hash, int prime, String value) {
        return (hash + java.util.Objects.hashCode(value)) * prime;
    }

    public static int hashCombineBoolean(int hash, int prime, boolean value) {
        return (hash + Boolean.hashCode(value)) * prime;
    }

    /**
     * Throws NullPointerException for a null key; the returned list holds exactly one element and
     * rejects changes.
     */
    public static List singletonList(StateKey stateKey) {
        ArrayList list = new ArrayList<>(1);
        list.add(Objects.requireNonNull(stateKey));
        return Collections.unmodifiableList(list);
    }

    /**
     * Null, or any object that is neither AutoCloseable nor an ExecutorService, ends in
     * IllegalArgumentException.
     */
    public static void closeResource(ResourceReleaser resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
            return;
        }
        if (!((Object) resource instanceof ExecutorService)) {
            throw new IllegalArgumentException();
        }
        ExecutorService executor = (ExecutorService) (Object) resource;
        // The shared common pool is left running, since shutting it down would affect every other
        // user of it.
        if (executor != ForkJoinPool.commonPool()) {
            boolean terminated = executor.isTerminated();
            if (!terminated) {
                executor.shutdown();
                boolean interrupted = false;
                // Waits in one-day slices and repeats until the executor reports termination, so
                // this call can block for as long as queued tasks keep running.
                while (!terminated) {
                    try {
                        terminated = executor.awaitTermination(1, TimeUnit.DAYS);
                    } catch (InterruptedException ignored) {
                        // Only the first interrupt escalates to shutdownNow; later interrupts are
                        // absorbed and waiting continues.
                        if (!interrupted) {
                            executor.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                // Restores the thread's interrupt flag after waiting, so callers can still see
                // that an interrupt arrived.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * The AutoCloseable test comes first, so any object implementing it takes the close() path
     * even if a later branch would also match it. A null argument fails every type test and ends
     * in IllegalArgumentException.
     */
    public static void releaseResource(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorService executor = (ExecutorService) resource;
            if (executor == ForkJoinPool.commonPool()) {
                return;
            }
            boolean terminated = executor.isTerminated();
            if (!terminated) {
                executor.shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException ignored) {
                        if (!interrupted) {
                            executor.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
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
        // Only MediaDrm remains valid here; any other type is rejected.
        if (!(resource instanceof MediaDrm)) {
            throw new IllegalArgumentException();
        }
        ((MediaDrm) resource).release();
    }

    /**
     * Takes the same branches in the same order as releaseResource, with the same outcomes on null
     * and on unsupported types.
     */
    public static void disposeResource(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorService executor = (ExecutorService) resource;
            if (executor == ForkJoinPool.commonPool()) {
                return;
            }
            boolean terminated = executor.isTerminated();
            if (!terminated) {
                executor.shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException ignored) {
                        if (!interrupted) {
                            executor.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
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
     * Codes 1 through 9 have names; any other code raises NullPointerException.
     */
    public static String errorCodeName(int errorCode) {
        return switch (errorCode) {
            case 1 -> "INCOMPLETE";
            case 2 -> "NETWORK";
            case 3 -> "SERVICE_UNAVAILABLE";
            case 4 -> "RATE_LIMITED";
            case 5 -> "ACCESS_DENIED";
            case 6 -> "BAD_CREDENTIALS";
            case 7 -> "SIGN_IN_PAGE";
            case 8 -> "TOO_LARGE";
            case 9 -> "INVALID_REPORT";
            default -> throw null;
        };
    }

    public static String ownerName(int owner) {
        return switch (owner) {
            case 1 -> "MY";
            case 2 -> "THEIR";
            default -> throw null;
        };
    }

    /**
     * Codes 1 through 5 have names; any other code raises NullPointerException.
     */
    public static String commitStatusName(int status) {
        return switch (status) {
            case 1 -> "COMMITTED";
            case 2 -> "ALREADY_COMMITTED";
            case 3 -> "DUPLICATE_SUPPRESSED";
            case 4 -> "AUTOMATIC_COOLDOWN_SUPPRESSED";
            case 5 -> "WRITE_FAILED";
            default -> throw null;
        };
    }

    /**
     * Codes 1 through 11 have names; any other code raises NullPointerException.
     */
    public static String holdReasonName(int holdReason) {
        return switch (holdReason) {
            case 1 -> "NONE";
            case 2 -> "BACKGROUND";
            case 3 -> "OPERATOR_HOLD";
            case 4 -> "SWR_PROTECTION";
            case 5 -> "TRANSMIT_BUSY";
            case 6 -> "RADIO_NOT_READY";
            case 7 -> "NO_TRANSMIT_CONTROL";
            case 8 -> "NO_DRAFT";
            case 9 -> "NO_CAT_DEVICE";
            case 10 -> "CAT_PERMISSION";
            case 11 -> "NO_TX_AUDIO";
            default -> throw null;
        };
    }

    /**
     * Codes 1 through 5 have names; any other code raises NullPointerException.
     */
    public static String verificationStatusName(int status) {
        return switch (status) {
            case 1 -> "COMPLETE";
            case 2 -> "VERIFICATION_REQUIRED";
            case 3 -> "RETRY";
            case 4 -> "AUTHENTICATION_REQUIRED";
            case 5 -> "BUSY";
            default -> throw null;
        };
    }

    /**
     * Matching is exact and case-sensitive, so "pending" matches nothing here. parseLogbookState
     * normalizes its input before calling this method.
     */
    public static int logbookStateFromName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("BASELINED")) {
            return 1;
        }
        if (name.equals("PENDING")) {
            return 2;
        }
        if (name.equals("INSERT_ACCEPTED")) {
            return 3;
        }
        if (name.equals("VERIFIED")) {
            return 4;
        }
        if (name.equals("BLOCKED")) {
            return 5;
        }
        // An unmatched name goes to RemoteDataLoader.throwIllegalMessage with an error message
        // naming the rejected value; 0 is returned only if that call comes back.
        RemoteDataLoader.throwIllegalMessage("No enum constant app.belleto.app.QrzLogbookState.".concat(name));
        return 0;
    }

    /**
     * The HOLD_ names follow holdReasonName's order, so for them the kind equals the hold reason
     * plus 6. For example, HOLD_BACKGROUND is 8 and BACKGROUND is 2, while HOLD_NO_TX_AUDIO is 17
     * and NO_TX_AUDIO is 11.
     */
    public static int evidenceKindFromName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("GLOBAL_STOP")) {
            return 1;
        }
        if (name.equals("STOP_QSO")) {
            return 2;
        }
        if (name.equals("HUNTER_ADVANCE")) {
            return 3;
        }
        if (name.equals("SKIP_STATION")) {
            return 4;
        }
        if (name.equals("SKIP_STEP")) {
            return 5;
        }
        if (name.equals("TARGET_SWITCH")) {
            return 6;
        }
        if (name.equals("DUPLICATE_SUPPRESSED")) {
            return 7;
        }
        if (name.equals("HOLD_BACKGROUND")) {
            return 8;
        }
        if (name.equals("HOLD_OPERATOR_HOLD")) {
            return 9;
        }
        if (name.equals("HOLD_SWR_PROTECTION")) {
            return 10;
        }
        if (name.equals("HOLD_TRANSMIT_BUSY")) {
            return 11;
        }
        if (name.equals("HOLD_RADIO_NOT_READY")) {
            return 12;
        }
        if (name.equals("HOLD_NO_TRANSMIT_CONTROL")) {
            return 13;
        }
        if (name.equals("HOLD_NO_DRAFT")) {
            return 14;
        }
        if (name.equals("HOLD_NO_CAT_DEVICE")) {
            return 15;
        }
        if (name.equals("HOLD_CAT_PERMISSION")) {
            return 16;
        }
        if (name.equals("HOLD_NO_TX_AUDIO")) {
            return 17;
        }
        RemoteDataLoader.throwIllegalMessage("No enum constant app.belleto.app.QsoTransactionEvidence.Kind.".concat(name));
        return 0;
    }

}
