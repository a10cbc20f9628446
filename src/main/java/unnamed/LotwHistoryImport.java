/*
 * Downloads the LoTW history for one date range of an account and decides how the import goes on
 * from the result. A non-empty report goes to importLotwBatch as one segment covering every
 * downloaded row. An empty report saves a progress marker and moves on through importLotwRanges.
 * An operator cancel, checked after the download or after a report error, ends the import. Report
 * errors schedule a retry, split the range or stop the import, depending on the error code, HTTP
 * status and range length.
 */
package unnamed;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LotwHistoryImport implements Runnable {
        public final QsoSyncManager importer;
        public final SessionEntry account;
        public final DateRange range;
        public final ImportCounts progress;
        public final List existingQsos;
        public final int pageIndex;
        public final List pageQsos;

        public LotwHistoryImport(
            QsoSyncManager importer,
            SessionEntry account,
            DateRange range,
            ImportCounts progress,
            List existingQsos,
            int pageIndex,
            List pageQsos
        ) {
            this.importer = importer;
            this.account = account;
            this.range = range;
            this.progress = progress;
            this.existingQsos = existingQsos;
            this.pageIndex = pageIndex;
            this.pageQsos = pageQsos;
        }

        @Override
        public final void run() {
            final LocalDate end = range.end;
            final LocalDate start = range.start;
            // The cancel flag is read from the importer's programStates field. It is checked only
            // after the fetch returns or fails, so a running download is not interrupted.
            final AtomicBoolean importCancelled = (AtomicBoolean) importer.programStates;
            final LotwUploadManager lotw = (LotwUploadManager) importer.lock;
            try {
                final List report = lotw.fetchLotwHistory(
                    account,
                    start.toString(),
                    end.toString()
                );
                // The downloaded count is added before the cancel check, so a cancelled run still
                // counts the rows it fetched. The returned counts, not progress, go on to the next
                // steps.
                final ImportCounts aggregate = progress.addDownloaded(report.size());
                if (importCancelled.get()) {
                    importer.stopImport("LoTW history import stopped by operator.");
                } else if (report.isEmpty()) {
                    importer.publishStatus(
                        "No LoTW QSOs in " + start + " through " +
                            end + "; saving import progress…",
                        false
                    );
                    // The marker saved is the day before start, as an ISO date from
                    // LocalDate.toString, under a key built from the account's client and
                    // callsign.
                    final String completedThrough = start.minusDays(1L).toString();
                    final OperatorDao store = lotw.qsoDao;
                    final String callsign = (String) account.key;
                    final String key = LotwHistoryProgress.keyFor((String) account.client, callsign);
                    final LotwHistoryProgress saved = new LotwHistoryProgress(callsign, key, completedThrough);
                    // The progress row is upserted inside runInDatabase against the DAO's database
                    // before the import moves on.
                    AdifLotwUtils.runInDatabase(store.database, false, true, connection -> {
                        store.slotQueries.upsert((DatabaseConnection) connection, saved);
                        return null;
                    });
                    importer.importLotwRanges(account, existingQsos, aggregate, 0);
                } else {
                    importer.publishStatus(
                        "Downloaded " + report.size() + " LoTW QSOs for " + start +
                            " through " + end + "; matching and saving the local log…",
                        false
                    );
                    final int size = report.size();
                    // A single SourceSegment from 0 to the report size covers every downloaded
                    // row.
                    final List pages = CollectionUtils.listOf(new SourceSegment(0, size, false));
                    importer.importLotwBatch(
                        account,
                        range,
                        existingQsos,
                        report,
                        pages,
                        aggregate
                    );
                }
            } catch (LotwReportException error) {
                if (importCancelled.get()) {
                    importer.stopImport("LoTW history import stopped by operator.");
                } else {
                    final int reportCode = error.reportCode;
                    // Code 4 retries instead of failing. Ranges longer than 30 days are split
                    // through SplitRetryTask starting from page 0, and shorter ones retry the same
                    // page and its QSOs through PageRetryTask.
                    if (reportCode == 4) {
                        // Length is the difference in epoch days between the two ends: ends 31
                        // days apart give 31, which is over 30 and splits, while 30 apart retries
                        // the page.
                        if (end.toEpochDay() - start.toEpochDay() > 30L) {
                            final List smaller = QsoSyncManager.splitDateRange(range, existingQsos);
                            importer.scheduleRetry(
                                range,
                                error,
                                0,
                                new SplitRetryTask(importer, account, smaller, progress, 10)
                            );
                        } else {
                            importer.scheduleRetry(
                                range,
                                error,
                                pageIndex,
                                new PageRetryTask(importer, account, pageQsos, progress, pageIndex)
                            );
                        }
                    } else {
                        final long days = end.toEpochDay() - start.toEpochDay();
                        // The import continues past a report error only for code 8, or for code 3
                        // with HTTP 503 on a range longer than 30 days. For example, code 3 with
                        // 503 over 45 days splits, while the same error over 20 days publishes
                        // IMPORT_FAILED and stops.
                        if (reportCode != 8) {
                            final int httpStatus = error.httpStatus;
                            if (reportCode != 3 || httpStatus != 503 || days <= 30L) {
                                final String event = "LOTW_HISTORY|event=IMPORT_FAILED|error=" +
                                    LotwReportException.class.getSimpleName() +
                                    "|http=" + httpStatus;
                                ((LogbookRepository) ((RadioStartupHelper) importer.context).state).publish(event);
                                importer.stopImport(
                                    "LoTW history for " + start + " through " +
                                        end + " stopped: " + error.getMessage() + "; " +
                                        progress.summary() + "."
                                );
                                return;
                            }
                        }
                        // A range whose ends fall on the same day cannot be split, so the import
                        // stops. Longer ranges are split and resumed from index 0 with progress.
                        if (days == 0L) {
                            importer.stopImport(
                                "LoTW history for " + start +
                                    " exceeds the safe report size; contact needs review."
                            );
                        } else {
                            importer.importLotwRanges(
                                account,
                                QsoSyncManager.splitDateRange(range, existingQsos),
                                progress,
                                0
                            );
                        }
                    }
                }
            } catch (Exception | LinkageError error) {
                // Any other failure, including linkage errors, goes to reportImportFailure.
                importer.reportImportFailure(error);
            }
        }
    }
