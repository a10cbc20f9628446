package app.belleto.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Backups of the QSO logs in privateDir/backups: the master log, an activity's log, and session
 * snapshots, each written to a temp file, synced and moved into place. A copy also goes to
 * publicDir/backups when a public folder is given. prune keeps the newest maxBackups files.
 */
final class AppBackupStore {
    static final String QSO_LOG_PREFIX = "belleto-qso-log-";
    static final String ACTIVITY_LOG_PREFIX = "belleto-activity-log-";
    static final String SESSION_PREFIX = "belleto-session-";

    /** Newest first; equal times fall back to the name, so the order is stable. */
    private static final Comparator<File> NEWEST_FIRST = (a, b) -> {
        int byTime = Long.compare(b.lastModified(), a.lastModified());
        return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
    };

    private final File backupDir;
    private final File publicBackupDir;
    private final int maxBackups;

    /** maxBackups is at least 1. */
    AppBackupStore(File privateDir, File publicDir, int maxBackups) {
        if (privateDir == null) throw new IllegalArgumentException("Private directory is required.");
        this.backupDir = new File(privateDir, "backups");
        this.publicBackupDir = publicDir == null ? null : new File(publicDir, "backups");
        this.maxBackups = Math.max(1, maxBackups);
    }

    /** The newest master-log backup, or null when there is none. */
    File latestQsoLog() {
        File[] files = backupDir.listFiles(file -> file.isFile() && file.getName().startsWith(QSO_LOG_PREFIX));
        if (files == null || files.length == 0) return null;
        Arrays.sort(files, NEWEST_FIRST);
        return files[0];
    }

    /** A copy of the master log; null when the log does not exist yet, as there is nothing to save. */
    File backupQsoLog(File masterFile, String prefix, String timestamp) throws IOException {
        if (masterFile == null || !masterFile.isFile()) return null;
        File target = allocate(QSO_LOG_PREFIX + sanitize(prefix, "backup") + "-" + sanitize(timestamp, "unknown-time"),
                ".jsonl");
        copyAtomically(masterFile, target);
        copyToPublic(target);
        return target;
    }

    /** A copy of one activity's log; null when that log does not exist. */
    File backupActivityLog(File activityFile, ActivityKind kind, String sessionId, String prefix,
                           String timestamp) throws IOException {
        if (activityFile == null || !activityFile.isFile()) return null;
        String kindName = kind == null ? ActivityKind.NORMAL.name() : kind.name();
        File target = allocate(ACTIVITY_LOG_PREFIX + sanitize(kindName, "normal") + "-" + sanitize(sessionId, "session")
                + "-" + sanitize(prefix, "backup") + "-" + sanitize(timestamp, "unknown-time"), ".jsonl");
        copyAtomically(activityFile, target);
        copyToPublic(target);
        return target;
    }

    /** A session snapshot's text, under its file name, the reason and the time. */
    File backupSession(String filename, String snapshot, String reason, String timestamp) throws IOException {
        File target = allocate(SESSION_PREFIX + sanitize(filename, "session") + "-" + sanitize(reason, "snapshot")
                + "-" + sanitize(timestamp, "unknown-time"), ".json");
        writeAtomicText(target, snapshot);
        copyToPublic(target);
        return target;
    }

    /** Writes content (null as empty) to a synced temp file beside target, then moves it over target. */
    void writeAtomicText(File target, String content) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        ensureDirectory(parent);
        File temp = File.createTempFile(target.getName() + ".", ".tmp", parent);
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            move(temp, target);
        } finally {
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Deletes the backups past the newest maxBackups and returns the ones deleted. A file that
     * cannot be deleted stays and is not listed.
     */
    List<File> prune() {
        ArrayList<File> removed = new ArrayList<>();
        File[] files = backupDir.listFiles(file -> file.isFile() && isBackupName(file.getName()));
        if (files == null || files.length <= maxBackups) return removed;
        Arrays.sort(files, NEWEST_FIRST);
        for (int index = maxBackups; index < files.length; index++) {
            if (files[index].delete()) removed.add(files[index]);
        }
        return removed;
    }

    private static boolean isBackupName(String name) {
        return name.startsWith(QSO_LOG_PREFIX) || name.startsWith(ACTIVITY_LOG_PREFIX) || name.startsWith(SESSION_PREFIX);
    }

    /** The first free name of base + extension, base-1 + extension, base-2 + extension, ... */
    private File allocate(String base, String extension) throws IOException {
        ensureDirectory(backupDir);
        File target = new File(backupDir, base + extension);
        for (int suffix = 1; target.exists(); suffix++) {
            if (suffix == Integer.MAX_VALUE) throw new IOException("No backup filename is available.");
            target = new File(backupDir, base + "-" + suffix + extension);
        }
        return target;
    }

    /**
     * The public copy is a convenience for the user; the private backup is already in place, so
     * a failure here is not an error of the backup itself.
     */
    private void copyToPublic(File backup) {
        if (publicBackupDir == null) return;
        try {
            ensureDirectory(publicBackupDir);
            copyAtomically(backup, new File(publicBackupDir, backup.getName()));
        } catch (IOException | SecurityException ignored) {
        }
    }

    private static void copyAtomically(File source, File target) throws IOException {
        File temp = File.createTempFile("backup-copy-", ".tmp", target.getAbsoluteFile().getParentFile());
        try {
            try (FileInputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            if (temp.length() != source.length()) {
                throw new IOException("Backup copy size changed during capture.");
            }
            move(temp, target);
        } finally {
            if (temp.exists()) temp.delete();
        }
    }

    private static void move(File from, File to) throws IOException {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create directory " + directory.getAbsolutePath());
        }
    }

    /** Letters, digits, '.', '_' and '-' kept, anything else '_', at most 96 characters; blank gives fallback. */
    private static String sanitize(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return fallback;
        StringBuilder clean = new StringBuilder(Math.min(text.length(), 96));
        for (int index = 0; index < text.length() && clean.length() < 96; index++) {
            char c = text.charAt(index);
            clean.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' ? c : '_');
        }
        return clean.toString().toLowerCase(Locale.US);
    }
}
