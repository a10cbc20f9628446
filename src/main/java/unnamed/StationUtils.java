package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers shared by the station, queue and storage code. It is also the base of a few
 * runtime pieces: the atomic helpers of the future implementation override the compare-and-set
 * operations, which this base does not perform itself.
 */
public class StationUtils {

    public StationUtils() {
    }

    public void linkAfter(ThreadNode node, ThreadNode next) {
        throw unsupported("linkAfter");
    }

    public void setOwnerThread(ThreadNode node, Thread thread) {
        throw unsupported("setOwnerThread");
    }

    public boolean compareAndSetNext(Describable future, ListenerNode expect, ListenerNode update) {
        throw unsupported("compareAndSetNext");
    }

    public boolean compareAndSetNext(Describable future, ThreadNode expect, ThreadNode update) {
        throw unsupported("compareAndSetNext");
    }

    public boolean compareAndSetItem(Describable future, Object expect, Object update) {
        throw unsupported("compareAndSetItem");
    }

    public boolean compareAndSetTail(Describable future, ThreadNode expect, ThreadNode update) {
        throw unsupported("compareAndSetTail");
    }

    public boolean compareAndSetTail(Describable future, Link expect, Link update) {
        throw unsupported("compareAndSetTail");
    }

    private UnsupportedOperationException unsupported(String operation) {
        return new UnsupportedOperationException(operation + " is not supported by " + getClass().getName());
    }

    /**
     * The builder for a Room database of the given class, stored under name in the app's database
     * directory.
     */
    public static DatabaseBuilder databaseBuilder(Context context, Class klass, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name.");
        }
        return new DatabaseBuilder(context, klass, name);
    }

    /** Trimmed and upper-cased in the US locale; null gives "". */
    public static String normalizeCallsign(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * The part after the last '-', as in "US-CA" giving "CA"; a value without one gives "".
     */
    public static String callsignSuffix(String value) {
        String normalized = normalizeCallsign(value);
        int dash = normalized.lastIndexOf('-');
        return dash < 0 ? "" : normalized.substring(dash + 1);
    }

    /** Adds the candidate's callsign and its peer's, each normalized and only when present. */
    public static void addCallsignPair(LinkedHashSet<String> calls, Candidate candidate) {
        if (candidate == null) {
            return;
        }
        String call = normalizeCallsign(candidate.callsign);
        if (!call.isEmpty()) {
            calls.add(call);
        }
        String peer = normalizeCallsign(candidate.peerCallsign);
        if (!peer.isEmpty()) {
            calls.add(peer);
        }
    }

    /** A read-only copy that keeps the insertion order. */
    public static Set<String> copyAsUnmodifiableSet(LinkedHashSet<String> calls) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(calls));
    }

    /**
     * The latest time anything was heard from or sent to the station: a decode, a reply, a CQ,
     * a spot or a PSK Reporter report.
     */
    public static long latestActivityMillis(RadioQso qso) {
        long latest = qso.lastHeardTime;
        latest = Math.max(latest, qso.lastTime);
        latest = Math.max(latest, qso.lastReplyTime);
        latest = Math.max(latest, qso.lastCqTime);
        latest = Math.max(latest, qso.lastSpotTime);
        latest = Math.max(latest, qso.pskTime);
        latest = Math.max(latest, qso.potaSpotTime);
        return Math.max(latest, qso.sotaSpotTime);
    }

    public static boolean isOneToFour(int code) {
        return code >= 1 && code <= 4;
    }

    /** Whitespace in either Java's sense or Unicode's space separators. */
    public static boolean isWhitespaceOrSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static String sha256Hex(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable.", e);
        }
        byte[] hash = digest.digest(bytes);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Replaces destination with source in one step where the file system allows it, so a reader
     * never sees a half-written file; elsewhere it falls back to a plain replacing move.
     */
    public static void moveFileAtomically(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
