package unnamed;

import app.belleto.app.ActivationLocationCatalogDatabase_Impl;
import app.belleto.app.CatalogImporter;

import java.util.ArrayList;

/**
 * Replaces the shared activation location index with what the available catalogs hold now
 * (CatalogImporter.saveLocations runs it in one transaction of the index database): the three
 * tables are cleared, every catalog streams its references and crosswalk relations into them in
 * batches, the operator's location confirmations go back in, and the state row records the counts,
 * when the index is due for a refresh and the lineage it was built from. refreshState accepts the
 * index only while the stored counts match that row.
 */
public final class CatalogReplaceTask implements Runnable {
    public final CatalogImporter importer;
    /** The catalogs to index; each streams its entries through LogRepository.update/onChange. */
    public final ArrayList catalogs;
    public final long refreshAfterMs;
    /** The operator's location confirmations (ProgramLink). */
    public final ArrayList confirmations;
    public final String lineageHash;

    public CatalogReplaceTask(CatalogImporter importer, ArrayList catalogs, long refreshAfterMs,
            ArrayList confirmations, String lineageHash) {
        this.importer = importer;
        this.catalogs = catalogs;
        this.refreshAfterMs = refreshAfterMs;
        this.confirmations = confirmations;
        this.lineageHash = lineageHash;
    }

    @Override
    public void run() {
        DecodeQueue dao = (DecodeQueue) importer.holder;
        ActivationLocationCatalogDatabase_Impl database = (ActivationLocationCatalogDatabase_Impl) dao.database;
        // Links first, then references and locations: nothing of the old generation stays.
        AdifLotwUtils.runInTransaction(database, false, true, new ReadOperatorQueries(0));
        AdifLotwUtils.runInTransaction(database, false, true, new ReadOperatorQueries(1));
        AdifLotwUtils.runInTransaction(database, false, true, new ReadOperatorQueries(2));
        long now = Clock.source.getAsLong();
        // The location cap counts across all catalogs, as the consumer's shared counter does.
        int[] locationCount = {0};
        ArrayList locations = new ArrayList();
        ArrayList referenceRows = new ArrayList();
        ArrayList sourceLinks = new ArrayList();
        for (Object item : catalogs) {
            LogRepository catalog = (LogRepository) item;
            catalog.update(now, new DispatchingConsumer3(importer, locationCount, locations, referenceRows, sourceLinks, 0));
        }
        // The consumer flushes full batches of 1000; the rest goes in here.
        importer.flushLocations(locations, referenceRows, sourceLinks);
        // Crosswalk relations are matched against the references just written, so they come after
        // every catalog's references.
        int[] relationCount = {0};
        ArrayList relations = new ArrayList();
        ArrayList derivedLinks = new ArrayList();
        for (Object item : catalogs) {
            LogRepository catalog = (LogRepository) item;
            catalog.onChange(new DispatchingConsumer3(importer, catalog, relationCount, relations, derivedLinks));
        }
        if (!relations.isEmpty()) {
            importer.flushCrosswalk(relations, derivedLinks);
        }
        if (!derivedLinks.isEmpty()) {
            AdifLotwUtils.runInTransaction(database, false, true, new ListWriteAction(dao, derivedLinks, 4));
        }
        // A confirmation links a reference to the location the operator confirmed; a row the
        // catalogs already wrote for the same location stays as it is.
        ArrayList confirmedLinks = new ArrayList(confirmations.size());
        for (Object item : confirmations) {
            ProgramLink link = (ProgramLink) item;
            confirmedLinks.add(new LocationProgramReference(link.locationId, link.programId.id, link.reference,
                    link.relationship.name(), "OPERATOR_CONFIRMED", link.durationMillis));
        }
        if (!confirmedLinks.isEmpty()) {
            AdifLotwUtils.runInTransaction(database, false, true, new ListWriteAction(dao, confirmedLinks, 4));
        }
        int locationRows = ((Integer) AdifLotwUtils.runInTransaction(database, true, false, new ReadOperatorQueries(5))).intValue();
        int referenceRowCount = ((Integer) AdifLotwUtils.runInTransaction(database, true, false, new ReadOperatorQueries(3))).intValue();
        ClampedSample state = new ClampedSample(1, locationRows, referenceRowCount, refreshAfterMs, lineageHash);
        AdifLotwUtils.runInTransaction(database, false, true, new SwitchDispatcher(0, null, state));
    }
}
