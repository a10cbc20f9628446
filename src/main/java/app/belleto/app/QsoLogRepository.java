/*
 * Stores each contact as one encoded line in a master file and again in an activity file whose
 * path comes from ActivityLogRouting. Appends pass the same line to
 * IdempotentJsonlStore.appendIfMissing for both files. Delete and replace read whole files, change
 * the list in memory, and rewrite the activity copy and then the master, each through a temporary
 * file and rename. load drops duplicate lines by identityKey and counts damaged ones, while read
 * silently skips damaged lines and keeps duplicates.
 */
package app.belleto.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/** Persists start-keyed QSO records into the master JSONL file and its routed activity copy. */
final class QsoLogRepository {
    /**
     * Line format used for every file; decode may return null or throw, and load counts either as
     * a malformed line.
     */
    interface Codec {
        String encode(QsoLogEntry entry) throws Exception;

        QsoLogEntry decode(String line) throws Exception;
    }

    /**
     * Result of load: the surviving entries in file order, plus counts of the lines that were
     * dropped.
     */
    static final class LoadResult {
        final ArrayList<QsoLogEntry> entries;
        final int duplicateLines;
        final int malformedLines;

        LoadResult(ArrayList<QsoLogEntry> entries, int duplicateLines, int malformedLines) {
            this.entries = entries;
            this.duplicateLines = duplicateLines;
            this.malformedLines = malformedLines;
        }
    }

    private final File filesDirectory;
    private final File masterFile;
    private final Codec codec;

    /**
     * Default codec: one JSON object per line.
     */
    QsoLogRepository(File filesDirectory, String masterFilename) {
        this(filesDirectory, masterFilename, new Codec() {
            @Override
            public String encode(QsoLogEntry entry) throws Exception {
                return entry.toJson().toString();
            }

            @Override
            public QsoLogEntry decode(String line) throws Exception {
                return QsoLogEntry.fromJson(new JSONObject(line));
            }
        });
    }

    QsoLogRepository(File filesDirectory, String masterFilename, Codec codec) {
        if (filesDirectory == null) {
            throw new IllegalArgumentException("Files directory is required.");
        }
        this.filesDirectory = filesDirectory;
        this.masterFile = new File(filesDirectory, masterFilename);
        this.codec = codec;
    }

    File masterFile() {
        return masterFile;
    }

    /**
     * A missing master file gives an empty result with zero counts rather than an error.
     */
    LoadResult load() throws IOException {
        ArrayList<QsoLogEntry> entries = new ArrayList<>();
        if (!masterFile.exists()) {
            return new LoadResult(entries, 0, 0);
        }

        LinkedHashSet<String> seen = new LinkedHashSet<>();
        int duplicates = 0;
        int malformed = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(masterFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    QsoLogEntry entry = codec.decode(line);
                    if (entry == null) {
                        malformed++;
                    } else if (seen.add(entry.identityKey())) {
                        entries.add(entry);
                    } else {
                        duplicates++;
                    }
                } catch (Exception error) {
                    malformed++;
                }
            }
        }
        return new LoadResult(entries, duplicates, malformed);
    }

    /**
     * Unlike load, this keeps duplicates, so delete and replace rewrite files without silently
     * dropping repeated lines.
     */
    ArrayList<QsoLogEntry> read(File file) throws IOException {
        ArrayList<QsoLogEntry> entries = new ArrayList<>();
        if (file == null || !file.exists()) {
            return entries;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    QsoLogEntry entry = codec.decode(line);
                    if (entry != null) {
                        entries.add(entry);
                    }
                } catch (Exception ignored) {
                    // Keep intact entries when one record is damaged.
                }
            }
        }
        return entries;
    }

    void append(QsoLogEntry entry) throws Exception {
        if (entry == null) {
            throw new IllegalArgumentException("QSO entry is required.");
        }
        // Encoded once, so the master and the activity copy receive identical text.
        String line = codec.encode(entry);
        IdempotentJsonlStore.appendIfMissing(masterFile, line);
        IdempotentJsonlStore.appendIfMissing(
                activityFile(entry.activityKind, entry.activitySessionId),
                line);
    }

    /**
     * Counts the entries for which appendIfMissing reported an append; null entries and a null
     * list are skipped.
     */
    int repairActivityCopies(List<QsoLogEntry> entries) throws Exception {
        int repaired = 0;
        if (entries == null) {
            return repaired;
        }
        for (QsoLogEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            File activity = activityFile(entry.activityKind, entry.activitySessionId);
            if (IdempotentJsonlStore.appendIfMissing(activity, codec.encode(entry))) {
                repaired++;
            }
        }
        return repaired;
    }

    /**
     * Removes every master line matching the full key, duplicates included, and fails only when
     * none matched; the activity file is rewritten even if it held no match.
     */
    void delete(QsoLogEntry target) throws Exception {
        ArrayList<QsoLogEntry> master = read(masterFile);
        int before = master.size();
        master.removeIf(entry -> same(entry, target));
        if (master.size() == before) {
            throw new IOException("The selected QSO is no longer in the log.");
        }
        File activity = activityFile(target.activityKind, target.activitySessionId);
        ArrayList<QsoLogEntry> routed = read(activity);
        routed.removeIf(entry -> same(entry, target));
        // The activity copy is written before the master, so if the master write fails the master
        // still lists the contact.
        writeAtomic(activity, jsonl(routed));
        writeAtomic(masterFile, jsonl(master));
    }

    void replace(QsoLogEntry target, QsoLogEntry replacement) throws Exception {
        if (target == null || replacement == null) {
            throw new IllegalArgumentException("Both original and replacement QSOs are required.");
        }
        // The routed file is chosen from the target, so kind and session must match for the
        // replacement to stay in the right activity file.
        if (target.activityKind != replacement.activityKind
                || !target.activitySessionId.equals(replacement.activitySessionId)) {
            throw new IllegalArgumentException("Editing cannot move a QSO between activity logs.");
        }

        ArrayList<QsoLogEntry> master = read(masterFile);
        boolean replaced = false;
        for (int index = 0; index < master.size(); index++) {
            // Only the first match is replaced in each file; any later duplicates keep the old
            // values.
            if (same(master.get(index), target)) {
                master.set(index, replacement);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            throw new IOException("The selected QSO is no longer in the log.");
        }

        File activity = activityFile(target.activityKind, target.activitySessionId);
        ArrayList<QsoLogEntry> routed = read(activity);
        for (int index = 0; index < routed.size(); index++) {
            if (same(routed.get(index), target)) {
                routed.set(index, replacement);
                break;
            }
        }
        writeAtomic(activity, jsonl(routed));
        writeAtomic(masterFile, jsonl(master));
    }

    /**
     * Deletes the NORMAL activity file and rewrites the master with only the given entries; other
     * activity files are not touched.
     */
    void replaceNormalWith(List<QsoLogEntry> retainedActivationEntries) throws Exception {
        File normal = activityFile(ActivityKind.NORMAL, "NORMAL");
        if (normal.exists() && !normal.delete()) {
            throw new IOException("Could not clear the Normal activity log file.");
        }
        writeAtomic(masterFile, jsonl(retainedActivationEntries));
    }

    /**
     * Creates missing parent directories as a side effect, even when the file is only being looked
     * up.
     */
    File activityFile(ActivityKind kind, String sessionId) throws IOException {
        File file = new File(filesDirectory, ActivityLogRouting.relativeLogPath(kind, sessionId));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create activity log directory.");
        }
        return file;
    }

    static boolean same(QsoLogEntry a, QsoLogEntry b) {
        return a != null && b != null && key(a).equals(key(b));
    }

    /**
     * Compared with identityKey this adds frequency, activity and reference fields, and it leaves
     * out their grid, both RST values, station callsign and end time, so an edit that changes only
     * those still matches.
     */
    static String key(QsoLogEntry entry) {
        return entry.callsign + "|"
                + entry.qsoStartMillis + "|"
                + entry.mode.name() + "|"
                + entry.frequencyHz + "|"
                + entry.activityKind.name() + "|"
                + entry.activitySessionId + "|"
                + entry.myActivityReference + "|"
                + entry.myGridSquare + "|"
                + entry.myPotaLocation + "|"
                + entry.theirPotaPark + "|"
                + entry.theirPotaLocation + "|"
                + entry.theirSotaSummit + "|"
                + entry.theirPotaActivator + "|"
                + entry.theirSotaActivator;
    }

    /**
     * One encoded line per entry, each ending in a newline; null entries are skipped and a null
     * list gives "".
     */
    private String jsonl(List<QsoLogEntry> entries) throws Exception {
        StringBuilder text = new StringBuilder();
        if (entries == null) {
            return "";
        }
        for (QsoLogEntry entry : entries) {
            if (entry != null) {
                text.append(codec.encode(entry)).append('\n');
            }
        }
        return text.toString();
    }

    private static void writeAtomic(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create directory " + parent.getAbsolutePath());
        }

        // Bytes are written and synced to a sibling ".tmp" file before the target is deleted and
        // the temporary file renamed into its place.
        File temp = new File(file.getAbsolutePath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not replace " + file.getAbsolutePath());
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not move log into place.");
        }
    }
}
