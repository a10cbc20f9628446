/*
 * append() cleans and timestamps each entry. Under one lock, it queues the entry for the file,
 * keeps it in a 60-second recent window and, while an incident is open, queues it for the incident
 * file too. At most one flush task is pending at a time; flushBatch takes the queues under the
 * lock and writes to disk outside it, rotating the main file first when the batch would push it
 * past the limit. markIncident dumps the recent window into a new file and keeps copying lines
 * there for 30 more seconds.
 */
package app.belleto.app;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Thread-safe diagnostic journal. Appended lines are batched and written
 * on one internal low-priority thread. Retention is size-bounded by
 * rotating into numbered archives.
 */
final class DiagnosticLog implements AutoCloseable {
    private static final String TAG = "BelleTo";
    /**
     * 4 MiB, the main file size beyond which rotation happens.
     */
    private static final long DEFAULT_MAX_BYTES = 4L * 1024L * 1024L;
    private static final int DEFAULT_MAX_ENTRY_CHARS = 16 * 1024;
    private static final int DEFAULT_ARCHIVE_COUNT = 3;
    /**
     * One formatter per thread, since append() may run on any thread and SimpleDateFormat keeps
     * mutable state.
     */
    private static final ThreadLocal<SimpleDateFormat> LINE_TIMESTAMP =
            ThreadLocal.withInitial(() -> utcFormatter("HH:mm:ss.SSS'Z'"));
    private static final ThreadLocal<SimpleDateFormat> FILE_TIMESTAMP =
            ThreadLocal.withInitial(() -> utcFormatter("yyyyMMdd-HHmmss"));

    private final File file;
    private final ScheduledExecutorService executor;
    private final Object lock = new Object();
    /**
     * Lines waiting for the next flush; flushBatch empties it each time it takes a batch.
     */
    private final ArrayList<String> pendingLines = new ArrayList<String>();
    /**
     * Recent lines, oldest first, pruned on each append to the last 60 seconds, for markIncident's
     * dump.
     */
    private final ArrayDeque<TimedLine> recentLines =
            new ArrayDeque<TimedLine>();
    private final ArrayList<String> pendingIncidentLines =
            new ArrayList<String>();
    private final long batchDelayMillis;
    private final long maxBytes;
    private final int maxEntryChars;
    private final int archiveCount;
    /**
     * True while a flush task is queued, so a burst of appends yields a single flush.
     */
    private boolean flushScheduled;
    /**
     * File that receives lines until incidentUntilMillis; null when no incident is being captured.
     */
    private File incidentFile;
    private long incidentUntilMillis;

    DiagnosticLog(File file, long batchDelayMillis) {
        this(file, batchDelayMillis, DEFAULT_MAX_BYTES,
                DEFAULT_MAX_ENTRY_CHARS, DEFAULT_ARCHIVE_COUNT);
    }

    /**
     * Limits are clamped to at least 128 bytes per file, 64 characters per entry, zero archives
     * and zero delay.
     */
    DiagnosticLog(File file, long batchDelayMillis, long maxBytes,
                  int maxEntryChars, int archiveCount) {
        if (file == null) throw new IllegalArgumentException(
                "Diagnostic file is required.");
        this.file = file;
        this.batchDelayMillis = Math.max(0L, batchDelayMillis);
        this.maxBytes = Math.max(128L, maxBytes);
        this.maxEntryChars = Math.max(64, maxEntryChars);
        this.archiveCount = Math.max(0, archiveCount);
        // A single thread runs every flush, so writes to the main file and rotation never overlap.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "diagnostic-log");
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
    }

    File file() {
        return file;
    }

    void append(String entry) {
        String clean = entry == null ? "" : entry;
        if (clean.indexOf('\r') >= 0) clean = clean.replace("\r", "");
        // Continuation lines are indented two spaces, so every unindented line in the file starts
        // with a timestamp.
        if (clean.indexOf('\n') >= 0) clean = clean.replace("\n", "\n  ");
        // The limit counts the indented text: with 16384 allowed, a 20000-character entry keeps
        // its first 16384 characters plus a note giving 20000.
        if (clean.length() > maxEntryChars) {
            int original = clean.length();
            clean = clean.substring(0, maxEntryChars) +
                    "\n  … diagnostic entry truncated from " + original +
                    " characters";
        }
        long now = System.currentTimeMillis();
        String line = timestamp(now) + " " + clean + "\n";
        synchronized (lock) {
            // After close(), entries are dropped without notice.
            if (executor.isShutdown()) return;
            pendingLines.add(line);
            recentLines.addLast(new TimedLine(now, line));
            // Pruned against the new line's time: anything more than 60000 ms older goes.
            while (!recentLines.isEmpty() &&
                    now - recentLines.peekFirst().millis > 60_000L) {
                recentLines.removeFirst();
            }
            if (incidentFile != null && now <= incidentUntilMillis) {
                pendingIncidentLines.add(line);
            }
            // A flush is already queued and will pick this line up.
            if (flushScheduled) return;
            flushScheduled = true;
            try {
                executor.schedule(this::flushBatch, batchDelayMillis,
                        TimeUnit.MILLISECONDS);
            } catch (RuntimeException ex) {
                flushScheduled = false;
                Log.e(TAG, "Failed to queue diagnostic log", ex);
            }
        }
    }

    /** Writes pending entries, waiting up to two seconds for the flush. */
    void flushBlocking() {
        if (executor.isShutdown()) return;
        CountDownLatch flushed = new CountDownLatch(1);
        try {
            // Runs flushBatch on the log thread, so it takes its turn with scheduled flushes
            // instead of writing from the caller.
            executor.execute(() -> {
                try {
                    flushBatch();
                } finally {
                    flushed.countDown();
                }
            });
            // The await result is ignored: after two seconds the method returns whether or not the
            // write has finished.
            flushed.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            Log.e(TAG, "Failed to flush diagnostic log", ex);
        }
    }

    File markIncident(File directory, String reason) throws IOException {
        long now = System.currentTimeMillis();
        // Defaults to the log file's own directory.
        File target = directory == null ? file.getParentFile() : directory;
        if (target != null && !target.exists() && !target.mkdirs()) {
            throw new IOException("Could not create incident directory.");
        }
        // Each run of characters other than letters, digits, underscore and hyphen becomes one
        // hyphen, e.g. "audio stall!" becomes "audio-stall-".
        String safeReason = reason == null ? "problem"
                : reason.replaceAll("[^A-Za-z0-9_-]+", "-");
        File marked = new File(target, "belleto-incident-" +
                fileTimestamp(now) + "-" + safeReason + ".log");
        // Holding the lock during the dump keeps appends from changing recentLines mid-write; if
        // the write throws, no incident is opened.
        synchronized (lock) {
            try (FileWriter writer = new FileWriter(marked, false)) {
                writer.write("BelleTo marked incident · previous 60 seconds " +
                        "plus following 30 seconds\n");
                for (TimedLine line : recentLines) {
                    writer.write(line.text);
                }
            }
            incidentFile = marked;
            incidentUntilMillis = now + 30_000L;
            // Lines queued for an earlier incident are dropped; those from the last 60 seconds are
            // already in this file via recentLines.
            pendingIncidentLines.clear();
            return marked;
        }
    }

    private void flushBatch() {
        List<String> batch;
        List<String> incidentBatch;
        File incidentTarget;
        synchronized (lock) {
            // Cleared first, so an append made during the disk writes below queues a new flush.
            flushScheduled = false;
            if (pendingLines.isEmpty()) return;
            batch = new ArrayList<String>(pendingLines);
            pendingLines.clear();
            incidentBatch = new ArrayList<String>(pendingIncidentLines);
            pendingIncidentLines.clear();
            incidentTarget = incidentFile;
            // The incident closes only after its deadline and once no lines remain queued for it.
            if (incidentTarget != null &&
                    System.currentTimeMillis() > incidentUntilMillis &&
                    incidentBatch.isEmpty()) {
                incidentFile = null;
            }
        }
        // Rotation comes before the write, so a batch that would exceed the limit goes into a
        // fresh file; a batch larger than maxBytes is still written whole.
        rotateIfNeeded(batch);
        try (FileWriter writer = new FileWriter(file, true)) {
            for (String line : batch) writer.write(line);
        } catch (IOException ex) {
            Log.e(TAG, "Failed to write diagnostic log batch", ex);
        }
        if (incidentTarget != null && !incidentBatch.isEmpty()) {
            try (FileWriter writer = new FileWriter(incidentTarget, true)) {
                for (String line : incidentBatch) writer.write(line);
            } catch (IOException ex) {
                Log.e(TAG, "Failed to write marked incident batch", ex);
            }
        }
    }

    private void rotateIfNeeded(List<String> batch) {
        long next = 0L;
        for (String line : batch) {
            next += line.getBytes(StandardCharsets.UTF_8).length;
        }
        // With the 4 MiB limit of 4194304 bytes, a 4194000-byte file plus a 500-byte batch makes
        // 4194500, so the file rotates.
        if (!file.exists() || file.length() + next <= maxBytes) return;
        // With no archives the file is emptied in place instead.
        if (archiveCount <= 0) {
            try (FileWriter ignored = new FileWriter(file, false)) {
                // Truncates the log when archives are disabled.
            } catch (IOException ex) {
                Log.e(TAG, "Failed to truncate diagnostic log", ex);
            }
            return;
        }
        // With 3 archives, name.3 is deleted, name.2 becomes name.3, name.1 becomes name.2, then
        // the live file becomes name.1; going from the highest index down means no rename lands on
        // a file not yet moved.
        File oldest = archive(archiveCount);
        if (oldest.exists() && !oldest.delete()) {
            Log.w(TAG, "Could not remove oldest diagnostic archive " + oldest);
        }
        for (int index = archiveCount - 1; index >= 1; index--) {
            File source = archive(index);
            if (source.exists() && !source.renameTo(archive(index + 1))) {
                Log.w(TAG, "Could not rotate diagnostic archive " + source);
            }
        }
        if (file.exists() && !file.renameTo(archive(1))) {
            Log.w(TAG, "Could not rotate diagnostic log " + file);
        }
    }

    private File archive(int index) {
        // Archives sit beside the log, with the index appended to its name.
        return new File(file.getParentFile(), file.getName() + "." + index);
    }

    @Override
    public void close() {
        // Flushes first; once the executor is shut down, append() and flushBlocking() return
        // without doing anything.
        flushBlocking();
        executor.shutdown();
    }

    private static String timestamp(long millis) {
        return LINE_TIMESTAMP.get().format(new Date(millis));
    }

    private static String fileTimestamp(long millis) {
        return FILE_TIMESTAMP.get().format(new Date(millis));
    }

    private static SimpleDateFormat utcFormatter(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    private static final class TimedLine {
        final long millis;
        final String text;

        TimedLine(long millis, String text) {
            this.millis = millis;
            this.text = text;
        }
    }
}
