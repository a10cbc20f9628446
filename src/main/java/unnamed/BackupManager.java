package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Takes a copy of the QSO logs before a step that rewrites them (an activation start, a restore):
 * the JSON-lines logs under the app's files folder, master log and activity logs alike, go into
 * backups/&lt;reason&gt;-&lt;UTC time&gt;/ there. A backup the user asked for is also copied to the
 * public (external) folder, where the user can reach it. Catalogs are downloaded data and are not
 * copied. A failed backup is logged and does not stop the step that asked for it.
 */
public class BackupManager {
    public static final String BACKUP_DIR = "backups";
    public static final String PREF_LAST_BACKUP = "last_backup_millis";
    public static final String PREF_LAST_BACKUP_REASON = "last_backup_reason";

    public final Context context;
    public final SharedPreferences preferences;
    public final File filesDir;
    public final File externalDir;
    public final Catalogs catalogs;
    public final DispatcherTask log;
    /** The activation whose QSOs the logs take now; the normal log until one is applied. */
    public volatile Activation activation = Activation.normal();

    public BackupManager(Context context, SharedPreferences preferences, File filesDir, File externalDir,
                         Catalogs catalogs, DispatcherTask log) {
        this.context = context;
        this.preferences = preferences;
        this.filesDir = filesDir;
        this.externalDir = externalDir;
        this.catalogs = catalogs;
        this.log = log;
    }

    /**
     * Copies the logs into a new backup folder and returns it; null when there was nothing to copy
     * or the copy failed (the failure is logged).
     */
    public synchronized File createBackup(String reason, boolean userRequested) {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String name = sanitize(reason) + "-" + format.format(new Date(now));
        File backupRoot = new File(filesDir, BACKUP_DIR);
        try {
            File target = allocate(backupRoot, name);
            int copied = copyLogs(filesDir, target, backupRoot);
            if (copied == 0) {
                target.delete();
                log.log("Backup " + reason + ": no logs to back up");
                return null;
            }
            if (userRequested && externalDir != null) {
                File publicTarget = allocate(new File(externalDir, BACKUP_DIR), name);
                copyLogs(target, publicTarget, null);
            }
            preferences.edit().putLong(PREF_LAST_BACKUP, now).putString(PREF_LAST_BACKUP_REASON, reason).apply();
            log.log("Backup " + reason + ": " + copied + " log file(s) in " + target.getAbsolutePath());
            return target;
        } catch (IOException | SecurityException error) {
            log.log("Backup " + reason + " failed: " + error.getMessage());
            return null;
        }
    }

    /** Takes up the activation that is current when the runtime attaches or an activation changes. */
    public void applyActivation(Activation current) {
        this.activation = current == null ? Activation.normal() : current;
    }

    /** Letters, digits, '.', '_' and '-' kept, anything else '_', at most 96 characters; blank gives "backup". */
    private static String sanitize(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return "backup";
        }
        StringBuilder clean = new StringBuilder(Math.min(text.length(), 96));
        for (int index = 0; index < text.length() && clean.length() < 96; index++) {
            char c = text.charAt(index);
            clean.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' ? c : '_');
        }
        return clean.toString().toLowerCase(Locale.US);
    }

    /** The first free folder of name, name-1, name-2, ... under parent, created. */
    private static File allocate(File parent, String name) throws IOException {
        File target = new File(parent, name);
        for (int suffix = 1; target.exists(); suffix++) {
            target = new File(parent, name + "-" + suffix);
        }
        if (!target.mkdirs()) {
            throw new IOException("Could not create " + target.getAbsolutePath());
        }
        return target;
    }

    /** Copies the .jsonl files under source into target, keeping subfolders; skip is not entered. */
    private static int copyLogs(File source, File target, File skip) throws IOException {
        File[] files = source.listFiles();
        if (files == null) {
            return 0;
        }
        int copied = 0;
        for (File file : files) {
            if (file.equals(skip)) {
                continue;
            }
            if (file.isDirectory()) {
                File sub = new File(target, file.getName());
                int inner = copyLogs(file, sub, skip);
                copied += inner;
            } else if (file.isFile() && file.getName().endsWith(".jsonl")) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Could not create " + target.getAbsolutePath());
                }
                copyFile(file, new File(target, file.getName()));
                copied++;
            }
        }
        return copied;
    }

    private static void copyFile(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
    }
}
