package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;

/** The copy of the QSO logs that the app takes before a step that rewrites them. */
@RunWith(RobolectricTestRunner.class)
public class LogBackupTest {
    private static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void backupCopiesTheJsonlLogsAndAUserBackupGoesPublic() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        File files = activity.getFilesDir();
        write(files, "qso-log.jsonl", "{\"callsign\":\"K1ABC\"}\n");
        write(files, "activity-logs/POTA/S1.jsonl", "{\"callsign\":\"N0CALL\"}\n");
        write(files, "catalogs/pota.csv", "US-1234,Park\n");

        File backup = activity.backupManager.createBackup("pre activity/start", true);

        assertNotNull(backup);
        assertEquals(new File(files, "backups"), backup.getParentFile());
        assertTrue(backup.getName(), backup.getName().matches("pre_activity_start-\\d{8}-\\d{6}"));
        assertArrayEquals(Files.readAllBytes(new File(files, "qso-log.jsonl").toPath()),
                Files.readAllBytes(new File(backup, "qso-log.jsonl").toPath()));
        assertTrue(new File(backup, "activity-logs/POTA/S1.jsonl").isFile());
        // Catalogs are downloaded data, not logs.
        assertFalse(new File(backup, "catalogs").exists());
        File publicCopy = new File(new File(activity.getExternalFilesDir(null), "backups"), backup.getName());
        assertTrue(new File(publicCopy, "activity-logs/POTA/S1.jsonl").isFile());
        assertEquals("pre activity/start",
                activity.preferences.getString(BackupManager.PREF_LAST_BACKUP_REASON, null));

        // The next backup neither copies the backups folder into itself nor goes public unasked.
        File second = activity.backupManager.createBackup("pre activity/start", false);
        assertNotNull(second);
        assertFalse(second.equals(backup));
        assertFalse(new File(second, "backups").exists());
        assertFalse(new File(new File(activity.getExternalFilesDir(null), "backups"), second.getName()).exists());
    }

    @Test
    public void nothingToBackUpLeavesNoFolder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        write(activity.getFilesDir(), "catalogs/pota.csv", "US-1234,Park\n");

        assertNull(activity.backupManager.createBackup("activity-start", false));
        File[] left = new File(activity.getFilesDir(), "backups").listFiles();
        assertEquals(0, left == null ? 0 : left.length);
        assertFalse(activity.preferences.contains(BackupManager.PREF_LAST_BACKUP));
    }
}
