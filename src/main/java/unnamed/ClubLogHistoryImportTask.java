/*
 * Runs one chunk of a ClubLog history import: it takes the slice from offset to end of the batch's
 * cached records, posts a progress task to the host, and returns early if the importer's stop flag
 * is set. Each record's fields are copied into a new map with STATION_CALLSIGN filled from
 * batch.settings. The chunk is deduplicated, and the kept records are submitted to the importer's
 * service hub together with a starter and a review consumer. Any exception or linkage error is
 * passed to importer.reportFailure instead of escaping run.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public final class ClubLogHistoryImportTask implements Runnable {
    public final HistoryImporter importer;
    public final int offset;
    public final int chunkSize;
    public final ExchangeBuilder batch;
    public final String stationCall;
    public final int sourceFlags;

    public ClubLogHistoryImportTask(
            HistoryImporter importer,
            int offset,
            int chunkSize,
            ExchangeBuilder batch,
            String stationCall,
            int sourceFlags) {
        this.importer = importer;
        this.offset = offset;
        this.chunkSize = chunkSize;
        this.batch = batch;
        this.stationCall = stationCall;
        this.sourceFlags = sourceFlags;
    }

    @Override
    public final void run() {
        HistoryImporter importer = this.importer;
        int offset = this.offset;
        int chunkSize = this.chunkSize;
        ExchangeBuilder batch = this.batch;
        String stationCall = this.stationCall;
        int sourceFlags = this.sourceFlags;
        try {
            // end is clamped to the list size, so the last chunk may be short: offset 200,
            // chunkSize 100 and 250 cached records give end 250 and a 50-record chunk. An offset
            // past the size makes subList throw, and that reaches reportFailure.
            int end = Math.min(chunkSize + offset, ((List) batch.cache).size());
            ClockHost host = (ClockHost) ((AppSupport) importer.context).primary;
            // The progress task is posted before the stop check, so it is queued even when this
            // chunk then stops.
            ClubLogHistoryTask progressTask = new ClubLogHistoryTask(importer, end, batch);
            host.post(progressTask);
            List<CaseInsensitiveFields> chunk = ((List) batch.cache).subList(offset, end);
            // Checked after slicing but before any record is copied or submitted; returning here
            // submits nothing for this chunk.
            if (((AtomicBoolean) importer.stopFlag).get()) {
                importer.endWithMessage("ClubLog history import stopped by operator.");
                return;
            }
            ArrayList<CaseInsensitiveFields> contexts = new ArrayList<>();
            ArrayList<Map<String, String>> readbackEvidence = new ArrayList<>();
            for (CaseInsensitiveFields entry : chunk) {
                // Each entry's fields are copied, so filling in the callsign leaves the cached
                // record unchanged; putIfAbsent keeps a station callsign the record already has.
                LinkedHashMap<String, String> context = new LinkedHashMap<>(entry.fields);
                context.putIfAbsent("STATION_CALLSIGN", (String) batch.settings);
                contexts.add(new CaseInsensitiveFields(context));
                // The same map instance is wrapped into contexts above and added here, so both
                // lists line up record by record.
                readbackEvidence.add(context);
            }
            FetchedBatch spectrumFrame = HistoryImporter.dedupeRecords(chunk, contexts, readbackEvidence,
                    (String) batch.settings, Clock.currentTimeMillis.getAsLong());
            // The consolidation line is logged only when duplicates were found, e.g.
            // count=3|from=200|to=250.
            if (spectrumFrame.duplicateCount > 0) {
                String summary = "CLUBLOG_HISTORY|event=SOURCE_DUPLICATES_CONSOLIDATED|count=" + spectrumFrame.duplicateCount + "|from=" + offset + "|to=" + end;
                host.logMessage(summary);
            }
            // The importer's remote-history hub (the log and its persistence owner).
            RuntimeServiceHub services = (RuntimeServiceHub) importer.cache;
            // Each submission gets a fresh UUID. The starter and review consumer both receive end,
            // which is where the next chunk begins. The kept records' fields, with the station
            // callsign filled in, are ADIF records already, so they go into the merge as they are.
            services.submitRemoteBatch(
                    (List) spectrumFrame.remoteValues,
                    (String) batch.settings,
                    UUID.randomUUID().toString(),
                    Function.identity(),
                    new ClubLogHistoryStarter(importer, spectrumFrame, batch, stationCall, end, sourceFlags),
                    new ClubLogReviewConsumer(importer, end, offset, batch, stationCall, sourceFlags));
        } catch (Exception error) {
            // Failures from slicing, deduping or submitting all end here rather than propagating
            // out of run.
            importer.reportFailure(error);
        } catch (LinkageError error) {
            importer.reportFailure(error);
        }
    }
}
