package unnamed;

import app.belleto.app.CatalogImporter;

import java.util.List;

/**
 * Replaces a downloaded reference catalog in one go, inside the transaction its caller opens:
 * the stored references are deleted, the new ones written, and the state row (id 1) records the
 * count, the check and update time and the ETag and Last-Modified values. Kind 9 is the WWBOTA
 * catalog, any other kind the WWFF catalog.
 */
public final class CatalogReplacement implements Runnable {
    public final CatalogImporter importer;
    public final List references;
    public final long now;
    public final String etag;
    public final String lastModified;
    public final int kind;

    public CatalogReplacement(CatalogImporter importer, List references, long now, String etag, String lastModified, int kind) {
        this.importer = importer;
        this.references = references;
        this.now = now;
        this.etag = etag;
        this.lastModified = lastModified;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9: {
                ExchangeBuilder dao = (ExchangeBuilder) importer.holder;
                Scheduler database = (Scheduler) dao.database;
                AdifLotwUtils.runInDatabase(database, false, true, new ReferenceDatabaseQuery(0));
                AdifLotwUtils.runInDatabase(database, false, true, connection -> {
                    dao.referenceCache.putAll((Database) connection, references);
                    // A fresh download counts as both checked and updated now.
                    dao.stateCache.put((Database) connection,
                            new RecordSummary(1, references.size(), now, now, etag, lastModified));
                    return null;
                });
                return;
            }
            default: {
                RadioStartupHelper dao = (RadioStartupHelper) importer.holder;
                Scheduler database = (Scheduler) dao.database;
                AdifLotwUtils.runInDatabase(database, false, true, new ReferenceDatabaseQuery(4));
                AdifLotwUtils.runInDatabase(database, false, true, connection -> {
                    dao.referenceCache.putAll((Database) connection, references);
                    dao.stateCache.put((Database) connection,
                            new LogEntry(1, references.size(), now, now, etag, lastModified));
                    return null;
                });
                return;
            }
        }
    }
}
