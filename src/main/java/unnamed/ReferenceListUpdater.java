/*
 * Two jobs share the holder field. For waterfall contrast, applyWaterfall either scales each frame
 * against a level taken from that frame alone, or subtracts a per-bin baseline kept across calls
 * in holder as a double[]. For reference catalogs, holder is a CatalogImporter: refresh picks the
 * WWFF or WWBOTA path by source, sends a conditional HTTP GET with the stored ETag and
 * Last-Modified, and on 304 only rewrites the stored summary with the new fetch time and
 * validators. Otherwise it validates every record, replaces the catalog in one database
 * transaction and checks the stored count against the number of records, while isStale judges age
 * from the same summary.
 */
package unnamed;

import app.belleto.app.CatalogImporter;
import app.belleto.app.WwbotaCatalogDatabase;
import app.belleto.app.WwbotaCatalogDatabase_Impl;
import app.belleto.app.WwffCatalogDatabase;
import app.belleto.app.WwffCatalogDatabase_Impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class ReferenceListUpdater {
    // 2 refreshes the WWBOTA master list, any other value the WWFF directory
    public final int source;
    /**
     * source 0 takes the WWFF branch of refresh and isStale; holder stays null until assigned.
     */
    public ReferenceListUpdater() {
        source = 0;
    }
    /**
     * source 1 also takes the WWFF branch; owner becomes holder.
     */
    public ReferenceListUpdater(MainViewHolder owner) {
        source = 1;
        holder = owner;
    }
    // The catalog importer when refreshing, or the learned baseline (double[]) for the waterfall
    public Object holder;
    /**
     * Copies values into scratch and sorts only that prefix, so values keeps its order; returns
     * the element at round((n - 1) * 0.35), clamped to the array. Null or empty input returns 0,
     * and a scratch shorter than values is reported and also returns 0.
     */
    public static double percentile(double[] values, double[] scratch) {
        if (values == null || values.length == 0) return 0;
        if (scratch == null || scratch.length < values.length) { ErrorReporter.report("percentile scratch buffer is too small"); return 0; }
        System.arraycopy(values, 0, scratch, 0, values.length);
        java.util.Arrays.sort(scratch, 0, values.length);
        // Example: n = 5 gives round(1.4) = 1, the second smallest value.
        return scratch[(int) Math.max(0, Math.min(values.length - 1, Math.round((values.length - 1) * 0.35)))];
    }
    /**
     * output must be at least as long as raw; only the first raw.length slots are written.
     */
    public void applyWaterfall(double[] raw, boolean learnBaseline, double[] output, double[] scratch) {
        if (raw == null || output == null || output.length < raw.length) { ErrorReporter.report("invalid waterfall contrast buffers"); return; }
        double level;
        int index;
        if (!learnBaseline) {
            if (raw.length == 0) return;
            // The level is the larger of the 35th percentile and 15 below the peak. Example: raw
            // {0, 2, 4, 6, 30} gives percentile 2 and peak - 15 = 15, so the level is 15; the
            // output is 30 for the peak and 0 for every other bin.
            level = Math.max(percentile(raw, scratch), maximum(raw) - 15.0);
            for (index = 0; index < raw.length; index++) output[index] = Math.max(0, raw[index] - level) * 2.0;
            return;
        }
        // A missing baseline, or one of a different length, restarts from a copy of raw, so the
        // first frame after a restart outputs all zeros.
        if ((double[]) holder == null || ((double[]) holder).length != raw.length) holder = (double[]) raw.clone();
        for (index = 0; index < raw.length; index++) {
            double value = raw[index];
            // The baseline follows drops quickly and rises slowly
            if (value < ((double[]) holder)[index]) ((double[]) holder)[index] = (((double[]) holder)[index] * 0.82) + (value * 0.18);
            else ((double[]) holder)[index] = (((double[]) holder)[index] * 0.995) + (value * 0.005);
            // Unlike the percentile mode, this difference is not clamped and can be negative.
            output[index] = value - ((double[]) holder)[index];
        }
    }
    /**
     * Needs at least one element; applyWaterfall returns on an empty raw before calling it.
     */
    private static double maximum(double[] values) {
        double result = values[0];
        for (int index = 1; index < values.length; index++) result = Math.max(result, values[index]);
        return result;
    }

    /**
     * Any network failure, non-2xx status other than 304, or oversized body surfaces as
     * IOException, and the catalog is then left unchanged.
     */
    public void refresh(long now) throws IOException { if (source == 2) refreshWwbota(now); else refreshWwff(now); }
    /**
     * The catalog counts as fresh only when a summary exists, its start time is positive, not
     * after now, and younger than maximumAge. Example: start 1000, now 1500, maximumAge 600 gives
     * fresh; now 1600 gives stale, and so does a now earlier than the start.
     */
    public boolean isStale(long now, long maximumAge) {
        if (source == 2) {
            final RecordSummary marker = (RecordSummary) ((CatalogImporter) holder).state;
            if (marker != null && marker.startTime > 0L && now - marker.startTime >= 0L && now - marker.startTime < maximumAge) return false;
        } else {
            final LogEntry marker = (LogEntry) ((CatalogImporter) holder).state;
            if (marker != null && marker.startTime > 0L && now - marker.startTime >= 0L && now - marker.startTime < maximumAge) return false;
        }
        return true;
    }

    private void refreshWwff(long now) throws IOException {
        // For WWFF the stored validators live in the summary's callsign and comment fields; with
        // no summary both are empty and no conditional header is sent.
        final String etag = ((CatalogImporter) holder).state == null ? "" : ((LogEntry) ((CatalogImporter) holder).state).callsign;
        final String lastModified = ((CatalogImporter) holder).state == null ? "" : ((LogEntry) ((CatalogImporter) holder).state).comment;
        final HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url("https://wwff.co/wwff-data/wwff_directory.csv")).openConnection();
        // Connect timeout is 10 s and read timeout 60 s, sized for the larger directory.
        connection.setConnectTimeout(10000); connection.setReadTimeout(60000); connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "text/csv"); connection.setRequestProperty("User-Agent", "BelleTo Android");
        // Blank validators are skipped so the server is never sent an empty conditional header.
        if (!ReferenceListReader.trimOrEmpty(etag).isEmpty()) connection.setRequestProperty("If-None-Match", ReferenceListReader.trimOrEmpty(etag));
        if (!ReferenceListReader.trimOrEmpty(lastModified).isEmpty()) connection.setRequestProperty("If-Modified-Since", ReferenceListReader.trimOrEmpty(lastModified));
        final ImmutableSearchQuery response;
        try {
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 carries no body, so the entry list is empty and notModified steers the
                // caller to the summary-only update.
                response = new ImmutableSearchQuery(true, Collections.emptyList(), connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), 2);
            } else {
                if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) throw new IOException("WWFF directory HTTP " + code);
                // 50331648 bytes is 48 MiB; a Content-Length of -1, meaning unknown, passes this
                // check and is left to the stream wrapper.
                if (connection.getContentLengthLong() > 50331648L) throw new IOException("WWFF directory exceeds size limit");
                try (InputStream input = new SizeLimitedInputStream(connection.getInputStream(), 3)) {
                    response = new ImmutableSearchQuery(false, ReferenceListReader.readWwffDirectory(new InputStreamReader(input, StandardCharsets.UTF_8)), connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), 2);
                }
            }
        } finally { connection.disconnect(); }
        final CatalogImporter importer = (CatalogImporter) holder;
        if (response.notModified) {
            // Holding the importer's lock keeps this update from interleaving with a full
            // replacement of the same catalog.
            synchronized (importer) {
                final LogEntry current = (LogEntry) importer.state;
                if (current != null) try {
                    final RadioStartupHelper writer = (RadioStartupHelper) importer.holder;
                    // Keeps the stored count and end time and reuses each old validator when the
                    // response omits a new one.
                    final LogEntry updated = new LogEntry(1, current.rank, now, current.endTime, CatalogImporter.normalizeText(response.etag).isEmpty() ? current.callsign : CatalogImporter.normalizeText(response.etag), CatalogImporter.normalizeText(response.lastModified).isEmpty() ? current.comment : CatalogImporter.normalizeText(response.lastModified));
                    DatabaseExecutor.performBlocking((WwffCatalogDatabase_Impl) writer.database, false, true, new StoreWriteCall(2, writer, updated));
                    // Rereads the summary after writing so state reflects what the database holds;
                    // runtime and linkage errors are swallowed, leaving the previous state.
                    importer.state = (LogEntry) DatabaseExecutor.performBlocking((WwffCatalogDatabase_Impl) ((RadioStartupHelper) importer.holder).database, true, false, new ReferenceDatabaseQuery(3));
                } catch (RuntimeException | LinkageError ignored) {}
            }
            return;
        }
        final List<?> records = response.entries;
        boolean verified = false;
        synchronized (importer) {
            // An empty list or one over 100000 records skips replacement entirely and falls
            // through to the warning.
            if (records != null && !records.isEmpty() && records.size() <= 100000) {
                final List<WwffReference> replacement = new ArrayList<>(records.size());
                final HashSet<String> seen = new HashSet<>();
                boolean complete = true;
                for (WwffRecord record : (List<WwffRecord>) records) {
                    // One null, invalid or duplicate reference aborts the whole batch, so the
                    // stored catalog is never partly replaced.
                    if (record == null || !record.isValid() || !seen.add(record.reference)) { complete = false; break; }
                    replacement.add(new WwffReference(record.reference, record.status, record.name, record.program, record.dxcc, record.country, record.region, record.locator, record.latitude, record.longitude));
                }
                if (complete) {
                    try {
                        final Scheduler database = (WwffCatalogDatabase) importer.database;
                        // The whole replacement runs in one transaction, so a failure leaves the
                        // previous catalog intact.
                        database.runInTransaction(new CatalogReplacement(importer, replacement, now, response.etag, response.lastModified, 10));
                        importer.rollbackReplacement();
                        // Verification passes only if the stored count equals the number of
                        // records just written.
                        verified = importer.state != null && ((LogEntry) importer.state).rank == replacement.size();
                    }
                    catch (RuntimeException | LinkageError ignored) { importer.rollbackReplacement(); }
                }
            }
        }
        // Every path that reaches this line without a confirmed replacement logs a warning; the
        // 304 path returned earlier.
        if (!verified) Log2.warn("replacement verification failed");
    }
    private void refreshWwbota(long now) throws IOException {
        // For WWBOTA the validators live in the summary's label and detail fields.
        final RecordSummary etagSource = (RecordSummary) ((CatalogImporter) holder).state;
        final String etag = etagSource == null ? "" : etagSource.label;
        final RecordSummary modifiedSource = (RecordSummary) ((CatalogImporter) holder).state;
        final String lastModified = modifiedSource == null ? "" : modifiedSource.detail;
        final HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url("https://api.wwbota.org/bunkers/?format=CSV")).openConnection();
        // The read timeout is 30 s, half the WWFF one, matching the smaller list.
        connection.setConnectTimeout(10000); connection.setReadTimeout(30000); connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "text/csv"); connection.setRequestProperty("User-Agent", "BelleTo Android");
        if (!etag.trim().isEmpty()) connection.setRequestProperty("If-None-Match", etag.trim());
        if (!lastModified.trim().isEmpty()) connection.setRequestProperty("If-Modified-Since", lastModified.trim());
        final ImmutableSearchQuery response;
        try {
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                response = new ImmutableSearchQuery(true, Collections.emptyList(), connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), 1);
            } else {
                if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) throw new IOException("WWBOTA master list HTTP " + code);
                // 8388608 bytes is 8 MiB, the cap for the master list.
                if (connection.getContentLengthLong() > 8388608L) throw new IOException("WWBOTA master list exceeds size limit");
                try (InputStream input = new SizeLimitedInputStream(connection.getInputStream(), 2)) {
                    response = new ImmutableSearchQuery(false, ReferenceListReader.readWwbotaMasterList(new InputStreamReader(input, StandardCharsets.UTF_8)), connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), 1);
                }
            }
        } finally { connection.disconnect(); }
        final CatalogImporter importer = (CatalogImporter) holder;
        if (response.notModified) {
            synchronized (importer) {
                final RecordSummary current = (RecordSummary) importer.state;
                if (current != null) try {
                    final ExchangeBuilder writer = (ExchangeBuilder) importer.holder;
                    // The stored count and end time carry over unchanged; only the fetch time and
                    // validators move forward.
                    final int rank = current.limit;
                    final long contentId = current.endTime;
                    final String validationKey = CatalogImporter.normalize(response.etag).isEmpty() ? current.label : CatalogImporter.normalize(response.etag);
                    final String auxiliaryKey = CatalogImporter.normalize(response.lastModified).isEmpty() ? current.detail : CatalogImporter.normalize(response.lastModified);
                    final RecordSummary summary = new RecordSummary(1, rank, now, contentId, validationKey, auxiliaryKey);
                    DatabaseExecutor.performBlocking((WwbotaCatalogDatabase_Impl) writer.database, false, true, new StoreWriteCall(0, writer, summary));
                    importer.state = (RecordSummary) DatabaseExecutor.performBlocking((WwbotaCatalogDatabase_Impl) ((ExchangeBuilder) importer.holder).database, true, false, new DatabaseQuery3(28));
                } catch (RuntimeException | LinkageError ignored) {}
            }
            return;
        }
        final List<?> records = response.entries;
        boolean verified = false;
        synchronized (importer) {
            if (records != null && !records.isEmpty() && records.size() <= 100000) {
                final List<WwbotaReference> replacement = new ArrayList<>(records.size());
                final HashSet<String> seen = new HashSet<>();
                boolean complete = true;
                for (BunkerRecord record : (List<BunkerRecord>) records) {
                    if (record == null || !record.isValid() || !seen.add(record.reference)) { complete = false; break; }
                    replacement.add(new WwbotaReference(record.latitude, record.longitude, record.reference, record.scheme, record.dxcc, record.name, record.type, record.locator));
                }
                if (complete) {
                    try {
                        final Scheduler database = (WwbotaCatalogDatabase) importer.database;
                        database.runInTransaction(new CatalogReplacement(importer, replacement, now, response.etag, response.lastModified, 9));
                        // Rereads the summary from the database so the count check below compares
                        // stored data, not the in-memory list.
                        importer.state = (RecordSummary) DatabaseExecutor.performBlocking((WwbotaCatalogDatabase_Impl) ((ExchangeBuilder) importer.holder).database, true, false, new DatabaseQuery3(28));
                        verified = importer.state != null && ((RecordSummary) importer.state).limit == replacement.size();
                    }
                    catch (RuntimeException | LinkageError ignored) { importer.rollbackReplacement(); }
                }
            }
        }
        if (!verified) Log2.warn("replacement verification failed");
    }

    /**
     * Sets source and holder directly; source 2 selects the WWBOTA path.
     */
    public ReferenceListUpdater(int source, Object holder, Object target) { this.source = source; this.holder = holder; }

    /**
     * Returns the importer's retry policy, so holder must be a CatalogImporter here.
     */
    public RetryPolicy2 getSource() {
        return ((CatalogImporter) holder).retryPolicy();
    }
}
