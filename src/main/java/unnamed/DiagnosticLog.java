/*
 * Buffers log lines in memory and appends them in batches to a file on one background thread. log
 * cleans up the message and stamps it with wall-clock time. It queues the line under lock and
 * schedules at most one delayed task at a time. writePending takes the whole queue under lock and
 * writes it outside the lock. Before writing, it rotates the file into numbered archives if it
 * would grow past 4 MiB. flush submits a task right away and waits up to two seconds. close
 * flushes and then shuts the executor down, and after that log ignores new messages.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DiagnosticLog implements AutoCloseable {
    private static final long FLUSH_DELAY_MS = 100L;
    /**
     * Rotation starts when the current file length plus the incoming batch's UTF-8 bytes would
     * exceed this.
     */
    private static final long MAX_FILE_BYTES = 4L * 1024 * 1024;
    /**
     * Longer messages keep this many characters plus a note giving the original length.
     */
    private static final int MAX_ENTRY_CHARS = 16 * 1024;
    private static final int ARCHIVE_COUNT = 3;
    /**
     * When the queue holds this many lines, the oldest is dropped to make room.
     */
    private static final int MAX_PENDING_ENTRIES = 4 * 1024;
    /**
     * entryTimes keeps only stamps from the last 60 seconds, and never more than 2048 of them.
     */
    private static final long PENDING_RATE_WINDOW_MS = 60_000L;
    private static final int MAX_PENDING_PER_WINDOW = 2 * 1024;

    /**
     * Each thread gets its own SimpleDateFormat, because a single instance must not be shared
     * across threads.
     */
    public static final ThreadLocal<SimpleDateFormat> formatter =
            ThreadLocal.withInitial(new ThreadFormatter(0));

    static {
        ThreadLocal.withInitial(new ThreadFormatter(1));
    }

    public final File file;
    public final ScheduledExecutorService executor;
    public final Object lock = new Object();
    // lock protects every mutable pending/backlog field; oldest entries are discarded at these bounds.
    public final ArrayDeque<String> pending = new ArrayDeque<>();
    public final ArrayDeque<Tick> entryTimes = new ArrayDeque<>();
    public final ArrayDeque<String> backlog = new ArrayDeque<>();
    /**
     * Rises by one for each log call that had to evict a queued line; snapshot reports it.
     */
    public long droppedCount;
    // lock protects this flag so exactly one pending flush can be scheduled.
    public boolean flushScheduled;

    public DiagnosticLog(File file) {
        this.file = file;
        // A single-thread executor runs the write tasks one at a time, in the order they were
        // submitted.
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));
    }

    /** log under the names the services call it by. */
    public void append(String message) {
        log(message);
    }

    public void append2(String message) {
        log(message);
    }

    public void log(String message) {
        // A null message becomes empty. Carriage returns are removed, and each newline gets two
        // spaces after it, so "a\r\nb" becomes "a\n  b" and continuation lines stay indented under
        // their entry.
        if (message == null) message = "";
        if (message.indexOf('\r') >= 0) message = message.replace("\r", "");
        if (message.indexOf('\n') >= 0) message = message.replace("\n", "\n  ");
        // A 20000-character message keeps its first 16384 characters, followed by "… diagnostic
        // entry truncated from 20000 characters".
        if (message.length() > MAX_ENTRY_CHARS) {
            int removed = message.length();
            message = new StringBuilder(message.substring(0, MAX_ENTRY_CHARS))
                    .append("\n  \u2026 diagnostic entry truncated from ").append(removed)
                    .append(" characters").toString();
        }
        // Elapsed time drives the rate window, and wall-clock time is used only for the printed
        // stamp, so changing the device clock does not distort the window.
        long millis = Clock.elapsedMillis();
        String timestamp = formatter.get().format(new Date(Clock.wallClock.getAsLong()));
        String line = timestamp + " " + message + '\n';
        synchronized (lock) {
            if (executor.isShutdown()) return;
            boolean queueChanged = false;
            // The queue holds at most one line over the cap before this runs, so at most one line
            // is removed per call.
            while (pending.size() >= MAX_PENDING_ENTRIES) {
                pending.removeFirst();
                queueChanged = true;
            }
            pending.addLast(line);
            if (queueChanged) droppedCount++;
            entryTimes.addLast(new Tick(millis));
            while (!entryTimes.isEmpty() && (entryTimes.size() > MAX_PENDING_PER_WINDOW
                    || millis - ((Tick) entryTimes.peekFirst()).timestamp > PENDING_RATE_WINDOW_MS)) {
                entryTimes.removeFirst();
            }
            // A delayed task is already pending, so this entry waits in the queue for it.
            if (flushScheduled) return;
            flushScheduled = true;
            try {
                executor.schedule(new DispatchRunnable4(21, this), FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
            } catch (RuntimeException | LinkageError ex) {
                flushScheduled = false;
                try { Log.e("BelleTo", "Failed to queue diagnostic log", ex); }
                catch (RuntimeException | LinkageError ignored) {}
            }
        }
    }

    /**
     * For a file named diag.log, index 2 gives diag.log.2 in the same directory.
     */
    public File archiveFile(int index) {
        return new File(file.getParentFile(), file.getName() + "." + index);
    }

    /**
     * Writes UTF-8; passing append=false truncates the file to empty.
     */
    public static BufferedWriter openWriter(File file, boolean append) throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, append), StandardCharsets.UTF_8));
    }

    public String snapshot() {
        synchronized (lock) {
            // The incident figure is always 0 here; only the main dropped count varies.
            return "main=" + droppedCount + " / incident=0";
        }
    }

    public void writePending() {
        ArrayList<String> batch;
        synchronized (lock) {
            // The flag is cleared first, so an entry logged after the lock is released schedules a
            // new task.
            flushScheduled = false;
            if (pending.isEmpty() && backlog.isEmpty()) return;
            // Copying and clearing under the lock lets the file I/O below run without blocking log
            // callers.
            batch = new ArrayList<>(pending);
            pending.clear();
            backlog.clear();
        }
        if (!batch.isEmpty()) {
            int archiveCount = ARCHIVE_COUNT;
            long batchBytes = 0;
            // Bytes are counted in UTF-8, the same encoding the writer uses, so the size check
            // matches what gets written.
            for (String line : batch) batchBytes += line.getBytes(StandardCharsets.UTF_8).length;
            // Example: with a 4,194,000-byte file and a 500-byte batch, the total passes
            // 4,194,304, so the file is rotated before the append.
            if (file.exists() && file.length() + batchBytes > MAX_FILE_BYTES) {
                if (archiveCount <= 0) {
                    try {
                        openWriter(file, false).close();
                    } catch (IOException ex) {
                        Log.e("BelleTo", "Failed to truncate diagnostic log", ex);
                    }
                } else {
                    // Archives shift from the highest index down, deleting .3 and then renaming .2
                    // to .3 and .1 to .2, so no rename overwrites a file still needed; the live
                    // file then becomes .1.
                    File oldest = archiveFile(archiveCount);
                    if (oldest.exists() && !oldest.delete())
                        Log.w("BelleTo", "Could not remove oldest diagnostic archive " + oldest);
                    for (int index = archiveCount - 1; index >= 1; --index) {
                        File archived = archiveFile(index);
                        if (archived.exists() && !archived.renameTo(archiveFile(index + 1)))
                            Log.w("BelleTo", "Could not rotate diagnostic archive " + archived);
                    }
                    if (file.exists() && !file.renameTo(archiveFile(1)))
                        Log.w("BelleTo", "Could not rotate diagnostic log " + file);
                }
            }
            // The append reopens the live file, which is new after a successful rotation. An
            // IOException is logged and the batch is not queued again.
            try (BufferedWriter writer = openWriter(file, true)) {
                for (String line : batch) writer.write(line);
            } catch (IOException ex) {
                Log.e("BelleTo", "Failed to write diagnostic log batch", ex);
            }
        }
    }

    public void flush() {
        if (!executor.isShutdown()) {
            // The executor has a single thread, so this task runs after any write already queued;
            // the wait gives up after two seconds.
            CountDownLatch written = new CountDownLatch(1);
            try {
                executor.execute(new DispatchTask(25, this, written));
                written.await(2L, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            } catch (RuntimeException | LinkageError ex) {
                try { Log.e("BelleTo", "Failed to flush diagnostic log", ex); }
                catch (RuntimeException | LinkageError ignored) {}
            }
        }
    }

    @Override
    public void close() {
        // flush runs before shutdown because flush does nothing once the executor is shut down.
        flush();
        executor.shutdown();
    }
}
