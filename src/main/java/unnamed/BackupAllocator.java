package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

/**
 * Hands out increasing backup sequence numbers. The last number given out is kept in
 * sequenceFile beside the backups folder; lockFile is locked while a number is reserved, so
 * processes do not race, and permits keeps threads of this process from waiting on that lock.
 */
public final class BackupAllocator {
    public static final Semaphore permits = new Semaphore(1);
    public final File lockFile;
    public final File sequenceFile;
    /** Writes the sequence file (atomically, through the backup store). */
    public final TaskRunner2 writer;

    public BackupAllocator(File internalDirectory, TaskRunner2 writer) {
        this.lockFile = new File(internalDirectory, "backup-sequence.lock");
        this.sequenceFile = new File(internalDirectory, "backup-sequence.txt");
        this.writer = writer;
    }

    /**
     * The last number handed out, 0 when none was recorded. A missing or unreadable record also
     * gives 0: the caller also takes the numbers in the existing backup names into account.
     */
    public long readLastSequence() throws IOException {
        if (!sequenceFile.isFile()) {
            return 0L;
        }
        String text = new String(Files.readAllBytes(sequenceFile.toPath()), StandardCharsets.UTF_8).trim();
        try {
            return Math.max(0L, Long.parseLong(text));
        } catch (NumberFormatException unreadable) {
            return 0L;
        }
    }
}
