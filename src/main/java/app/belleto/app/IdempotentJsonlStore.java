/*
 * Appends a JSON Lines record to a file only if no existing line equals it after trimming.
 * appendIfMissing normalizes the record, scans the file with contains, creates missing parent
 * directories, adds a separating newline when the file's last byte is not one, then writes the
 * line and a newline and syncs before returning. Both methods lock on the class object, so within
 * this JVM a check and the write that follows it cannot interleave with another call.
 */
package app.belleto.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Durable, boundary-safe, duplicate-free JSON Lines appender. */
final class IdempotentJsonlStore {
    private IdempotentJsonlStore() {
    }

    /**
     * Returns false for a duplicate and true after a successful write; a record that is empty
     * after normalization is rejected.
     */
    static synchronized boolean appendIfMissing(File file, String canonicalLine)
            throws IOException {
        if (file == null) throw new IOException("Log file is missing.");
        String line = normalize(canonicalLine);
        if (line.isEmpty()) throw new IOException("Log record is empty.");
        if (contains(file, line)) return false;

        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create log directory "
                    + parent.getAbsolutePath());
        }

        // Without this, a record appended after an unterminated last line would merge with it, and
        // contains would no longer match either record.
        boolean needsLeadingNewline = file.exists() && file.length() > 0
                && !endsWithNewline(file);
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            if (needsLeadingNewline) {
                output.write('\n');
            }
            output.write(line.getBytes(StandardCharsets.UTF_8));
            output.write('\n');
            // Forces the bytes to the storage device before true is returned.
            output.getFD().sync();
        }
        return true;
    }

    static boolean contains(File file, String canonicalLine) throws IOException {
        // Uses the same lock as the synchronized static appendIfMissing; the lock is reentrant, so
        // the nested call from appendIfMissing does not block.
        synchronized (IdempotentJsonlStore.class) {
            if (file == null || !file.exists()) return false;
            String target = normalize(canonicalLine);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                String existing;
                while ((existing = reader.readLine()) != null) {
                    // Existing lines are trimmed, so surrounding spaces or a trailing carriage
                    // return do not prevent a match.
                    if (target.equals(existing.trim())) return true;
                }
            }
            return false;
        }
    }

    private static boolean endsWithNewline(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            // Skips to the last byte; if skip makes no progress, reading one byte advances the
            // stream or reveals the end of the file.
            long remaining = file.length() - 1;
            while (remaining > 0) {
                long skipped = input.skip(remaining);
                if (skipped <= 0) {
                    if (input.read() < 0) return false;
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return input.read() == '\n';
        }
    }

    private static String normalize(String value) {
        // A null record becomes empty, which appendIfMissing rejects.
        String line = value == null ? "" : value.trim();
        while (line.endsWith("\n") || line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1).trim();
        }
        return line;
    }
}
