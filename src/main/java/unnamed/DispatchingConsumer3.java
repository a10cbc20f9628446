/*
 * Feeds a stream of items into one of six consumers chosen by kind. Two batch catalog rows for
 * import under a cap and hand them to the importer in batches of 1000. Three pass on only the
 * first result they receive, using an AtomicBoolean gate. One applies map overlay results while
 * its screen is active and visible. For the import kinds, the int[] counter and the lists persist
 * across calls, so one instance must see the whole source. The second constructor fixes kind 1 and
 * orders its arguments differently from the general one.
 */
package unnamed;

import android.os.Handler;

import app.belleto.app.CatalogImporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Runs one of six callbacks chosen by kind. The five untyped fields are cast differently in each
 * branch, so they must be built with the types that branch expects, or accept throws
 * ClassCastException.
 */
public final class DispatchingConsumer3 implements Consumer {
    public final int kind;
    public final Object owner;
    /**
     * An int[1] running count for kinds 0 and 1; an AtomicBoolean gate for every other kind.
     */
    public final Serializable counter;
    public final Object sources;
    public final Object rows;
    public final Object anchor;

    public DispatchingConsumer3(Object owner, Serializable counter, Object sources, Object rows, Object anchor, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.counter = counter;
        this.sources = sources;
        this.rows = rows;
        this.anchor = anchor;
    }

    /**
     * Kind 1 only. anchor is the repository whose settings each relation's fromProgram must equal.
     * It comes second here but last in the general constructor.
     */
    public DispatchingConsumer3(CatalogImporter owner, LogRepository anchor, int[] counter, ArrayList sources, ArrayList rows) {
        this.kind = 1;
        this.owner = owner;
        this.anchor = anchor;
        this.counter = counter;
        this.sources = sources;
        this.rows = rows;
    }

    @Override
    public final void accept(Object t) {
        ActivationReference reference;
        // Only kind 3 changes this: a missing callback clears it before a failure is reported.
        boolean reportToCaller = true;
        switch (this.kind) {
            case 0:
                CatalogImporter catalogImporter = (CatalogImporter) this.owner;
                int[] locationCount = (int[]) this.counter;
                ArrayList locations = (ArrayList) this.sources;
                ArrayList spotRows = (ArrayList) this.rows;
                ArrayList sourceRecords = (ArrayList) this.anchor;
                reference = (ActivationReference) t;
                // Null items and references without coordinates are skipped and do not count
                // toward the cap.
                if (reference != null) {
                    String name = reference.name;
                    ProgramId programId = reference.program;
                    if (reference.hasCoordinates()) {
                        // The count rises before the cap check, so the 600001st reference with
                        // coordinates is the first refused. Each later one logs the warning again
                        // and is dropped.
                        locationCount[0] = locationCount[0] + 1;
                        if (locationCount[0] <= 600000) {
                            // One token ties the location to its LocationProgramReference row.
                            String token = ReferenceTokenEncoder.buildReferenceToken(programId, reference.id);
                            String programCode = programId.id;
                            // Only the location gets the describe() fallback; the catalog reference row below
                            // still takes reference.name as it is, even when it is empty.
                            if (name.isEmpty()) {
                                name = reference.describe();
                            }
                            locations.add(new ActivationLocation(token, name, "POINT", reference.latitude, reference.longitude));
                            spotRows.add(new CatalogReferenceRow(programCode, reference.id, reference.name, reference.latitude, reference.longitude, reference.grid, reference.verification.name(), reference.note));
                            sourceRecords.add(new LocationProgramReference(token, programCode, reference.id, "EXACT", "AUTHORITATIVE_SOURCE", 0L));
                            // The three lists grow in step, so all go to the importer together
                            // once the location list reaches 1000.
                            if (locations.size() >= 1000) {
                                catalogImporter.flushLocations(locations, spotRows, sourceRecords);
                                break;
                            }
                        } else {
                            Log2.warn("Location-index source is too large");
                            break;
                        }
                    }
                }
                break;
            case 1:
                CatalogImporter crosswalkImporter = (CatalogImporter) this.owner;
                LogRepository logRepository = (LogRepository) this.anchor;
                int[] crosswalkCount = (int[]) this.counter;
                ArrayList relations = (ArrayList) this.sources;
                ArrayList pendingRows = (ArrayList) this.rows;
                CrosswalkRelation crosswalkRelation = (CrosswalkRelation) t;
                if (crosswalkRelation != null) {
                    // A relation whose fromProgram differs from the repository's settings is
                    // dropped with a warning and does not count toward the cap.
                    if (!logRepository.getSettings().equals(crosswalkRelation.fromProgram)) {
                        Log2.warn("Provider crosswalk anchor does not match its adapter");
                        break;
                    } else {
                        crosswalkCount[0] = crosswalkCount[0] + 1;
                        // At most 100000 relations are accepted. For example, the 100001st logs
                        // that the source is too large and is dropped, as is every later one.
                        if (crosswalkCount[0] <= 100000) {
                            relations.add(crosswalkRelation);
                            if (relations.size() >= 1000) {
                                crosswalkImporter.flushCrosswalk(relations, pendingRows);
                                // relations is cleared after each flush so the next batch starts
                                // empty. pendingRows is passed along and not cleared here.
                                relations.clear();
                                break;
                            }
                        } else {
                            Log2.warn("Location-index crosswalk source is too large");
                            break;
                        }
                    }
                }
                break;
            case 2:
                DecodeQueue decodeQueue = (DecodeQueue) this.owner;
                AtomicBoolean delivered = (AtomicBoolean) this.counter;
                Consumer resultConsumer = (Consumer) this.sources;
                QsoRecord2 qsoRecord = (QsoRecord2) this.rows;
                QsoSession qsoSession = (QsoSession) this.anchor;
                QsoResult qsoResult = (QsoResult) t;
                // compareAndSet lets only the first call through. A second result for the same
                // QSO, from any thread, is ignored.
                if (delivered.compareAndSet(false, true)) {
                    resultConsumer.accept(decodeQueue.buildResult(qsoRecord, qsoResult, qsoSession));
                    break;
                }
                break;
            case 3:
                SettingsTaskRunner settingsTaskRunner = (SettingsTaskRunner) this.owner;
                AtomicBoolean settled = (AtomicBoolean) this.counter;
                Consumer callback = (Consumer) this.sources;
                Consumer uiConsumer = (Consumer) this.rows;
                String taskName = (String) this.anchor;
                SettingsResult resultEnvelope = (SettingsResult) t;
                if (settled.compareAndSet(false, true)) {
                    synchronized (settingsTaskRunner) {
                        // If the runner is closed and no callback is waiting, the result is
                        // dropped and the runner is released at once.
                        if (settingsTaskRunner.closed && callback == null) {
                            settingsTaskRunner.release();
                            break;
                        }
                    }
                    try {
                        // Hand the result over to the UI thread; only failures release the runner here.
                        if (((Handler) settingsTaskRunner.executor.handler).post(new CheckTask(settingsTaskRunner, uiConsumer, resultEnvelope, callback, taskName, 11))) {
                            break;
                        }
                        if (callback == null) {
                            reportToCaller = false;
                        }
                        // post returned false, so the handler would not take the task. The failure
                        // is reported and the runner released below.
                        settingsTaskRunner.reportFailure(taskName, new IllegalStateException("Settings UI dispatcher unavailable"), reportToCaller);
                    } catch (LinkageError | RuntimeException e) {
                        if (callback == null) {
                            reportToCaller = false;
                        }
                        settingsTaskRunner.reportFailure(taskName, e, reportToCaller);
                    }
                    // Reached only when posting returned false or threw.
                    settingsTaskRunner.release();
                }
                break;
            case 5:
                DecodeQueue logQueue = (DecodeQueue) this.owner;
                AtomicBoolean completed = (AtomicBoolean) this.counter;
                Consumer rangeConsumer = (Consumer) this.sources;
                // As kind 2, for the completed-QSO write: only the first outcome is passed on.
                if (completed.compareAndSet(false, true)) {
                    rangeConsumer.accept(logQueue.buildRange((QsoRecord2) this.rows, (QsoResult) t));
                }
                break;
            default:
                SpotsController spotsController = (SpotsController) this.owner;
                AtomicBoolean active = (AtomicBoolean) this.counter;
                boolean[] visible = (boolean[]) this.sources;
                AtomicReference latestOutcome = (AtomicReference) this.rows;
                MapView mapView = (MapView) this.anchor;
                LoadOutcome loadOutcome = (LoadOutcome) t;
                // Results arriving after the screen turned inactive or invisible are dropped
                // entirely; latestOutcome is not updated either.
                if (active.get() && visible[0]) {
                    latestOutcome.set(loadOutcome);
                    NwsAlertSet nwsAlertSet = loadOutcome.status;
                    // A null status passes null paths and a callback built with a null alert set.
                    mapView.setOverlayPaths(nwsAlertSet == null ? null : (ReadOnlyList) nwsAlertSet.geometries, new SwitchedCallback(12, spotsController, nwsAlertSet));
                    break;
                }
                break;
        }
    }
}
