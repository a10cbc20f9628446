package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File handling for the logbook's storage: copying artifacts that older releases left in shared
 * storage into the app's private directories. Copies are verified byte for byte through a digest
 * before they take their final name, and the source is always retained.
 */
public final class AppStorage {
    /** Entries inspected per directory, matching or not, so a huge directory cannot stall start. */
    private static final int MAX_INSPECTED = 256;

    private AppStorage() {
    }

    /**
     * The QSO timeline with one more context line: text noted at atMillis (a transmission's
     * time), under a fresh event id after the highest one held. A timeline that already holds
     * the same line at that time comes back as the same instance, so the caller writes nothing.
     */
    public static TimelineRecord appendContextEvent(TimelineRecord timeline, long atMillis, String text) throws JSONException {
        String line = text == null ? "" : text;
        JSONArray events = timeline.eventsJson == null || timeline.eventsJson.isEmpty()
                ? new JSONArray()
                : new JSONArray(timeline.eventsJson);
        String direction = LogChannel.CONTEXT.name();
        long nextId = 1L;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.optLong("timestampMillis") == atMillis && direction.equals(event.optString("direction"))
                    && line.equals(event.optString("text"))) {
                return timeline;
            }
            nextId = Math.max(nextId, event.optLong("id") + 1L);
        }
        events.put(new JSONObject()
                .put("id", nextId)
                .put("timestampMillis", atMillis)
                .put("direction", direction)
                .put("text", line));
        return new TimelineRecord(timeline.recoveryAttempts, timeline.capturedAtMillis, timeline.qsoRecordId,
                timeline.transactionId, events.toString(), timeline.status);
    }

    /**
     * The detail view of a logged QSO's timeline: its transaction, its events (each with its time,
     * channel and text) and the timeline's status. No timeline gives null. An event whose direction
     * names no channel counts as context.
     */
    public static QsoDiagnostics buildTimelineView(QsoRecord2 row, TimelineRecord timeline) throws JSONException {
        if (timeline == null) {
            return null;
        }
        ArrayList<SpotRecord5> events = new ArrayList<>();
        if (timeline.eventsJson != null && !timeline.eventsJson.isEmpty()) {
            JSONArray json = new JSONArray(timeline.eventsJson);
            for (int i = 0; i < json.length(); i++) {
                JSONObject event = json.getJSONObject(i);
                LogChannel channel = LogChannel.CONTEXT;
                for (LogChannel candidate : LogChannel.values()) {
                    if (candidate.name().equals(event.optString("direction"))) {
                        channel = candidate;
                        break;
                    }
                }
                events.add(new SpotRecord5(event.optLong("timestampMillis"), channel, event.optString("text")));
            }
        }
        return new QsoDiagnostics(row, timeline.transactionId, events, timeline.status);
    }

    /**
     * Copies every regular file in externalRoot/subdir whose name starts with prefix and ends with
     * suffix into privateRoot/subdir, unless an identical copy is already there. Nothing happens
     * when either root is missing or both are the same directory. Each outcome is reported and
     * counted; a failure on one file does not stop the others.
     */
    public static void migrateLegacyArtifacts(File externalRoot, File privateRoot, String subdir, String prefix,
            String suffix, ActionDispatcher reporter, ArtifactTally tally) {
        if (externalRoot == null || privateRoot == null || externalRoot.equals(privateRoot)) {
            return;
        }
        File source = new File(externalRoot, subdir);
        if (!source.isDirectory()) {
            return;
        }
        File target = new File(privateRoot, subdir);
        if (!target.exists() && !target.mkdirs()) {
            reporter.report("Could not create private " + subdir + " directory.");
            return;
        }
        int inspected = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(source.toPath())) {
            for (Path candidatePath : stream) {
                if (++inspected > MAX_INSPECTED) {
                    reporter.report("Legacy " + subdir + " candidate limit reached; surplus external artifacts were retained.");
                    break;
                }
                String name = candidatePath.getFileName().toString();
                // Symbolic links are skipped rather than followed.
                if (!name.startsWith(prefix) || !name.endsWith(suffix)
                        || !Files.isRegularFile(candidatePath, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                File candidate = candidatePath.toFile();
                try {
                    if (isAlreadyCopied(candidate, target)) {
                        tally.recordAlreadyPresent();
                        continue;
                    }
                    File destination = uniqueFile(target, name);
                    copyFileVerified(candidate, destination);
                    tally.recordCopied();
                    reporter.report("Legacy artifact copied to private storage; source retained: "
                            + candidate.getAbsolutePath());
                } catch (IOException failure) {
                    tally.recordFailed();
                    reporter.report("Legacy artifact migration failed for "
                            + candidate.getAbsolutePath() + ": " + failure.getMessage());
                }
            }
        } catch (IOException | RuntimeException failure) {
            reporter.report("Could not inspect legacy " + subdir + " sources: " + failure.getMessage());
        }
    }

    /** True when directory already holds a regular file with the same length and content. */
    public static boolean isAlreadyCopied(File candidate, File directory) throws IOException {
        File[] existing = directory.listFiles();
        if (existing == null) {
            return false;
        }
        long length = candidate.length();
        byte[] digest = null;
        for (File entry : existing) {
            if (!entry.isFile() || entry.length() != length) {
                continue;
            }
            if (digest == null) {
                digest = digestOf(candidate);
            }
            if (Arrays.equals(digest, digestOf(entry))) {
                return true;
            }
        }
        return false;
    }

    /**
     * directory/name when no such file exists, else the first free "base-N.ext" (N from 1). Throws
     * when no free name is found, rather than overwrite a file.
     */
    public static File uniqueFile(File directory, String name) throws IOException {
        File file = new File(directory, name);
        if (!file.exists()) {
            return file;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; n <= 9999; n++) {
            file = new File(directory, base + "-" + n + extension);
            if (!file.exists()) {
                return file;
            }
        }
        throw new IOException("No free file name for " + name + " in " + directory.getAbsolutePath());
    }

    /**
     * Copies source to destination through a temporary file beside it. The copy is read back and
     * compared with the source's digest before it is renamed into place, so destination either
     * does not exist or holds exactly the source's bytes.
     */
    public static void copyFileVerified(File source, File destination) throws IOException {
        File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        try {
            MessageDigest expected = newDigest();
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    expected.update(buffer, 0, read);
                }
                out.flush();
                ((FileOutputStream) out).getFD().sync();
            }
            if (temporary.length() != source.length()
                    || !Arrays.equals(expected.digest(), digestOf(temporary))) {
                throw new IOException("Copy verification failed for " + source.getName());
            }
            try {
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | UnsupportedOperationException atomicFailure) {
                Files.move(temporary.toPath(), destination.toPath());
            }
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Refuses, with an IOException, a backup that is not a readable regular file starting with
     * the SQLite header, so a restore never begins from something that cannot be a database.
     */
    public static void validateBackup(File backup) throws IOException {
        if (backup == null || !backup.isFile() || !backup.canRead()) {
            throw new IOException("Database backup is missing or unreadable.");
        }
        byte[] expected = "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);
        // The header is 100 bytes; a shorter file cannot hold even an empty database.
        if (backup.length() < 100L) {
            throw new IOException("Database backup is truncated: " + backup.getName());
        }
        byte[] header = new byte[expected.length];
        try (InputStream in = new FileInputStream(backup)) {
            int offset = 0;
            while (offset < header.length) {
                int read = in.read(header, offset, header.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        if (!Arrays.equals(expected, header)) {
            throw new IOException("Database backup is not an SQLite database: " + backup.getName());
        }
    }

    /**
     * Replaces the rows of every table of the open database with the rows of the same table in
     * backup, in one transaction: the backup is attached, each table the two share is emptied and
     * refilled, and the backup is detached again. A failure rolls the transaction back, so the
     * open database keeps its rows, and is thrown as an IOException.
     */
    public static void restoreBackup(DatabaseHandle database, File backup) throws IOException {
        validateBackup(backup);
        database.execute("ATTACH DATABASE ? AS restore_source", new Object[] {backup.getAbsolutePath()});
        try {
            List<String> tables = new ArrayList<>();
            SqlStatement statement = database.query("SELECT name FROM restore_source.sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'"
                    + " AND name IN (SELECT name FROM main.sqlite_master WHERE type = 'table')");
            try {
                while (statement.moveToNext()) {
                    tables.add(statement.getString(0));
                }
            } finally {
                statement.close();
            }
            database.execute("BEGIN IMMEDIATE", new Object[0]);
            boolean committed = false;
            try {
                for (String table : tables) {
                    String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
                    database.execute("DELETE FROM main." + quoted, new Object[0]);
                    database.execute("INSERT INTO main." + quoted + " SELECT * FROM restore_source." + quoted, new Object[0]);
                }
                database.execute("COMMIT", new Object[0]);
                committed = true;
            } finally {
                if (!committed) {
                    try {
                        database.execute("ROLLBACK", new Object[0]);
                    } catch (RuntimeException ignored) {
                        // The failure that got here is the one worth reporting.
                    }
                }
            }
        } catch (RuntimeException failure) {
            throw new IOException("Database restore failed: " + failure.getMessage(), failure);
        } finally {
            try {
                database.execute("DETACH DATABASE restore_source", new Object[0]);
            } catch (RuntimeException ignored) {
                // Detaching fails only when the attach did; nothing is left to release.
            }
        }
    }

    private static byte[] digestOf(File file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    private static MessageDigest newDigest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException("SHA-256 is unavailable", missing);
        }
    }
}
