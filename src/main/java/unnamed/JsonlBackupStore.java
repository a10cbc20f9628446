/*
 * Keeps numbered backups of the operator database and the QSO log in a backups folder, and also
 * builds a pending-QSO prompt view. The file-based constructor sets the folder, a keep count of at
 * least one and a BackupAllocator. allocateBackupFile takes an in-process permit and a file lock,
 * derives the next sequence number and stores it, then forms the file name. The backup methods
 * fill a temp file and return it paired with that name. writeTextFile and copyAtomically write
 * through a synced temp file that is moved into place, and listExcessBackups trims old backups.
 * The prompt constructor reuses the same fields for view state.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public final class JsonlBackupStore {
    /**
     * The root LinearLayout in the prompt; the internal directory in the file-based store.
     */
    public final Object container;
    /**
     * The Context in the prompt; the secondary directory in the file-based store.
     */
    public final Object context;
    /**
     * The backups folder under the internal directory; in the prompt, the QSO record's id.
     */
    public final Object dir;
    /**
     * How many backups listExcessBackups keeps, raised to at least 1. In the prompt it holds the
     * descriptor's state, which chooses the button labels and which buttons are enabled.
     */
    public final int keepCount;
    /**
     * The prompt's message TextView, or the Log3 instance in the file-based store.
     */
    public final Object sink;
    /**
     * The BackupAllocator that allocateBackupFile casts to; in the prompt, the descriptor.
     */
    public Object allocator;
    /** The pending QSO the prompt confirms or discards; set only by the prompt constructor. */
    public Object target;

    public JsonlBackupStore(Context context, ThemeColors colours, Descriptor reusable, ActionClickListener onConfirm, ActionClickListener onDiscard) {
        String logCallsignLabel;
        this.context = context;
        this.container = new LinearLayout(context);
        this.allocator = reusable;
        this.target = reusable;
        QsoRecord2 qso = reusable.record;
        this.dir = qso.id;
        this.keepCount = reusable.state;
        ((View) this.container).setTag("pending-log-prompt");
        ((LinearLayout) this.container).setOrientation(LinearLayout.VERTICAL);
        this.sink = new TextView(context);
        ((TextView) this.sink).setTextColor(colours.warning);
        ((TextView) this.sink).setTextSize(13.0f);
        ((ViewGroup) this.container).addView((View) this.sink);
        ViewGroup group = new LinearLayout(context);
        Button button = new Button(context);
        Button button2 = new Button(context);
        button.setTag("pending-log-confirm");
        // State 1 enables both buttons. State 3 enables only confirm, with the confirm-saved
        // label. States 2 and 4 show saving or discarding text with both buttons off. Any other
        // state shows the log-callsign label with both buttons disabled.
        if (this.keepCount == 4) {
            logCallsignLabel = context.getString(R.string.pending_qso_discarding);
        } else if (this.keepCount == 2) {
            logCallsignLabel = context.getString(R.string.pending_qso_saving);
        } else if (this.keepCount == 3) {
            logCallsignLabel = context.getString(R.string.pending_qso_confirm_saved);
        } else {
            logCallsignLabel = context.getString(R.string.log_callsign, qso.callsign);
        }

        button.setText(logCallsignLabel);
        button.setEnabled(this.keepCount == 1 || this.keepCount == 3);
        button.setOnClickListener(new ActionClickListener6(10, this, onConfirm));
        button2.setText(R.string.discard);
        button2.setEnabled(this.keepCount == 1);
        button2.setOnClickListener(new ActionClickListener6(11, this, onDiscard));
        ButtonStyler styler = new ButtonStyler(colours, context.getResources().getDisplayMetrics().density);
        styler.style(button, 1);
        styler.style(button2, 2);
        // Zero width with weight 1 splits the row evenly between the two buttons.
        group.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        group.addView(button2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        ((ViewGroup) this.container).addView(group);
    }

    /**
     * Copies into a temp file in the destination's folder and moves it in only if the source's
     * length after the copy still matches the copy. For example, 4096 bytes copied while the
     * source is now 5000 bytes throws, and the destination is left alone. Checked errors leave
     * unchecked through rethrow.
     */
    public static void copyAtomically(File source, File destination) {
        try {
            File temp = File.createTempFile("backup-copy-", ".tmp", destination.getParentFile());
            try {
                copyFile(source, temp);
                if (source.length() != temp.length()) {
                    throw new IOException("Backup copy size changed during capture.");
                }
                StationUtils.moveFileAtomically(temp, destination);
            } finally {
                if (temp.exists()) {
                    temp.delete();
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Streams in 8 KiB chunks until read returns -1, then syncs the descriptor so the bytes reach
     * storage before the streams close.
     */
    public static void copyFile(File file, File file2) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file); FileOutputStream outputStream = new FileOutputStream(file2)) {
            byte[] buffer = new byte[8192];

            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.getFD().sync();
        }
    }

    /**
     * Returns null only when another allocation in this process holds the permit. Lock contention
     * and I/O errors are thrown instead. The name must contain a dot, and both callers pass names
     * ending in .db or .jsonl: 'x-y.db' with next number 12 becomes 'x-y-b12.db' in the backup
     * folder.
     */
    public File allocateBackupFile(String fileName) {
        try {
            BackupAllocator backupAllocator = (BackupAllocator) this.allocator;
            File backupDir = (File) this.dir;
            Semaphore permits = BackupAllocator.permits;

            // tryAcquire does not wait, and the semaphore is static on BackupAllocator, so a
            // concurrent call from any store in this process gets null instead of blocking.
            if (!permits.tryAcquire()) {
                Log3.warn("Backup allocation is busy; try again.");
                return null;
            }
            long nextSequence;
            try {
                // tryLock returns null when another process holds the lock, and throws
                // OverlappingFileLockException when this JVM already holds an overlapping lock.
                // Both cases surface as a busy IOException.
                FileChannel channel = FileChannel.open(backupAllocator.lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);

                try {
                    FileLock lck;
                    try {
                        lck = channel.tryLock();
                    } catch (OverlappingFileLockException e) {
                        throw new IOException("Backup allocation is busy; try again.", e);
                    }

                    if (lck == null) {
                        throw new IOException("Backup allocation is busy; try again.");
                    }
                    try {
                        // The next number is one past the larger of the stored sequence and the
                        // highest number parsed from the folder's file names. For example, a
                        // stored 7 with 'a-b9.db' present gives 10.
                        long lastCreated = backupAllocator.readLastSequence();
                        File[] files = backupDir.listFiles();
                        if (files == null) {
                            throw new IOException("Could not enumerate backup metadata.");
                        }

                        for (File file : files) {
                            String name = file.getName();
                            // SQLite sidecar files count under their database file's name
                            if (name.endsWith(".db-wal") || name.endsWith(".db-shm")) {
                                // Dropping four characters turns 'x-b3.db-wal' or 'x-b3.db-shm'
                                // into 'x-b3.db'.
                                file = new File(file.getParentFile(), name.substring(0, name.length() - 4));
                            }
                            lastCreated = Math.max(lastCreated, LogFileNames.parseBackupNumber(file));
                        }

                        // Stops the increment below from overflowing to a negative number.
                        if (lastCreated == Long.MAX_VALUE) {
                            throw new IOException("Backup sequence exhausted.");
                        }
                        // The new number and a newline are written to the sequence file while the
                        // lock is still held, so the next holder reads it.
                        nextSequence = lastCreated + 1L;
                        TaskRunner2 writer = backupAllocator.writer;
                        File sequenceFile = backupAllocator.sequenceFile;
                        ((JsonlBackupStore) writer.target).writeTextFile(sequenceFile, Long.toString(nextSequence) + "\n");
                    } catch (Throwable lockError) {
                        // Releases the lock on failure and rethrows the original error, attaching
                        // any close failure as a suppressed exception.
                        try {
                            lck.close();
                        } catch (Throwable closeError) {
                            lockError.addSuppressed(closeError);
                        }
                        throw lockError;
                    }

                    // On success the lock is released before the channel closes.
                    lck.close();
                } catch (Throwable channelError) {
                    try {
                        channel.close();
                    } catch (Throwable closeError) {
                        channelError.addSuppressed(closeError);
                    }
                    throw channelError;
                }

                channel.close();
            } finally {
                // The permit is returned on every path, including thrown ones, so a failure cannot
                // leave later calls busy.
                permits.release();
            }

            // 46 is the character code of '.'. The split happens at the last dot, and the
            // extension keeps its dot.
            int dotIndex = fileName.lastIndexOf(46);
            String baseName = fileName.substring(0, dotIndex);
            String extension = fileName.substring(dotIndex);
            StringBuilder sb = new StringBuilder(baseName);
            sb.append("-b");
            sb.append(nextSequence);
            sb.append(extension);
            return new File(backupDir, sb.toString());
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * mkdirs returns false when the folder already exists, so the second isDirectory check stops a
     * concurrent creation from being reported as a failure. A real failure only logs a warning.
     */
    public void ensureDirectory() {
        File backupDir = (File) this.dir;
        if (!backupDir.isDirectory() && !backupDir.mkdirs() && !backupDir.isDirectory()) {
            Log3.warn("Could not create backup directory.");
        }
    }

    /**
     * Returns null when the source is null or not a regular file, or when allocation is busy.
     * Otherwise it returns a temp copy in the backup folder paired with the allocated name. The
     * copy has not yet been moved to that name.
     */
    public AppFileInfo backupOperatorDatabase(File file, String fileNamePrefix, String nowText) throws IOException {
        if (file != null && file.isFile()) {
            this.ensureDirectory();
            String backupName = "belleto-operator-data-" + ActivationUtils.sanitizeFileName(96, fileNamePrefix, "backup") + "-" + ActivationUtils.sanitizeFileName(96, nowText, "unknown-time") + ".db";
            File target = this.allocateBackupFile(backupName);
            if (target == null) {
                return null;
            }
            File temp = File.createTempFile("operator-data-", ".db.tmp", (File) this.dir);
            try {
                copyFile(file, temp);
                AppFileInfo bundle = new AppFileInfo(temp, target);
                return bundle;
            } catch (IOException e) {
                // A failed copy deletes the partial temp file before the error propagates.
                temp.delete();
                throw e;
            }
        } else {
            Log3.warn("Operator database is unavailable for backup.");
            return null;
        }
    }

    /**
     * Writes one JSON line for each non-null record, in list order. Returns null if allocation is
     * busy or any record fails to serialize, and in both cases no temp file is created.
     */
    public AppFileInfo backupQsoLog(String fileNamePrefix, String nowText, ArrayList qsoList) throws IOException {
        this.ensureDirectory();

        File target = this.allocateBackupFile("belleto-qso-log-" + ActivationUtils.sanitizeFileName(96, fileNamePrefix, "backup") + "-" + ActivationUtils.sanitizeFileName(96, nowText, "unknown-time") + ".jsonl");
        if (target == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        try {
            for (Object item : qsoList) {
                QsoRecord2 qso = (QsoRecord2) item;
                if (qso != null) {
                    sb.append(qso.toJson());
                    sb.append('\n');
                }
            }
        } catch (Exception e) {
            Log3.error("Could not serialize the QSO JSONL backup.", e);
            return null;
        }

        File temp = File.createTempFile("qso-log-", ".jsonl.tmp", (File) this.dir);

        try {
            // writeTextFile fills temp through its own temp-and-move step. The returned pair still
            // has to be moved to target.
            this.writeTextFile(temp, sb.toString());
            AppFileInfo bundle = new AppFileInfo(temp, target);
            return bundle;
        } catch (Exception e) {
            // writeTextFile rethrows its IOException undeclared; only that failure removes the temp file.
            if (!(e instanceof IOException)) throw e;
            temp.delete();
            throw e;
        }
    }

    /**
     * Sorts the backups that AppFileFilter(2) matches with SORT_COMPARATOR and tries to delete
     * each one from position keepCount on. Files that are not regular files or whose timestamp
     * parses to Long.MIN_VALUE are kept, and these are returned along with any failed deletions.
     * For example, keepCount 3 with 5 files tries positions 3 and 4. The result is empty when the
     * folder cannot be listed or holds keepCount files or fewer.
     */
    public ArrayList listExcessBackups() {
        ArrayList failed = new ArrayList();
        File[] files = ((File) this.dir).listFiles(new AppFileFilter(2));
        if (files != null && files.length > this.keepCount) {
            Arrays.sort(files, LogFileNames.SORT_COMPARATOR);

            for (int i = this.keepCount; i < files.length; ++i) {
                if (!files[i].isFile() || LogFileNames.parseTimestamp(files[i]) == Long.MIN_VALUE || !files[i].delete()) {
                    failed.add(files[i]);
                }
            }
        }

        return failed;
    }

    /** Same as writeTextFile, which already replaces the destination only with a complete copy. */
    public void writeAtomically(File destination, String text) {
        writeTextFile(destination, text);
    }

    /**
     * A null destination only logs a warning and writes nothing. Null text writes an empty file.
     * The text is encoded as UTF-8, synced and moved over the destination, and checked errors
     * leave unchecked through rethrow.
     */
    public void writeTextFile(File destination, String text) {
        try {
            if (destination == null) {
                Log3.warn("Destination file is required.");
            } else {
                File parent = destination.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Could not create directory " + parent.getAbsolutePath());
                }
                // A bare file name with no parent finds its folder through the absolute path.
                File tempDir = parent == null ? destination.getAbsoluteFile().getParentFile() : parent;
                // Example for a file named 'a': 'a.' becomes 'a.___', which is cut to 'a._'.
                String nameStr = destination.getName() + ".";
                // Temp file prefixes need at least three characters
                File temp = File.createTempFile(nameStr.length() < 3 ? nameStr.concat("___").substring(0, 3) : nameStr, ".tmp", tempDir);
                try {
                    byte[] content = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);

                    try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                        outputStream.write(content);
                        outputStream.getFD().sync();
                    }
                    StationUtils.moveFileAtomically(temp, destination);
                } finally {
                    if (temp.exists()) {
                        temp.delete();
                    }
                }

                // Runs only after the move succeeded; an error thrown earlier skips it.
                DedupLogWriter.flush(destination);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * A null internal directory fails through throwIllegalMessage with the argument name. A
     * keepCount below 1 is raised to 1, so 0 keeps one backup.
     */
    public JsonlBackupStore(File internalDirectory, File secondaryDirectory, int keepCount) {
        Log3 log = new Log3(9);
        if (internalDirectory == null) {
            RemoteDataLoader.throwIllegalMessage("internalDirectory");
            throw null;
        }
        this.container = internalDirectory;
        this.context = secondaryDirectory;
        this.dir = new File(internalDirectory, "backups");
        this.keepCount = Math.max(1, keepCount);
        this.sink = log;
        // allocateBackupFile casts this runner's target to JsonlBackupStore to write the sequence
        // file.
        TaskRunner2 writer = new TaskRunner2(3, this);
        this.allocator = new BackupAllocator(internalDirectory, writer);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
