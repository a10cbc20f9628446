package unnamed;

import app.belleto.app.SotaCatalogDatabase_Impl;

/**
 * The commit step of a SOTA catalog import (BatchWriter.tryCommit, kind 13), run inside the
 * catalog database's transaction: the writer's generation becomes the active one in the catalog
 * state row, with its summit count, the time and the download validators (ETag and
 * Last-Modified), and the summits of the generation it replaces are deleted.
 */
public final class ArgsAction implements Runnable {
    public final BatchWriter writer;
    public final long timestamp;
    public final String etag;
    public final String lastModified;
    public final int kind;

    public ArgsAction(BatchWriter writer, long timestamp, String etag, String lastModified, int kind) {
        this.writer = writer;
        this.timestamp = timestamp;
        this.etag = etag;
        this.lastModified = lastModified;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 13) {
            throw new IllegalStateException("unknown catalog commit " + kind);
        }
        QsoLogStore dao = (QsoLogStore) writer.lock.dao;
        Generation previous = dao.loadLatest();
        // The state row is the single row with id 1 that loadLatest reads back.
        Generation state = new Generation(1, writer.transactionId, writer.version, timestamp, timestamp, etag,
                lastModified);
        DatabaseExecutor.execute((SotaCatalogDatabase_Impl) dao.base, false, true, new DaoAction(23, dao, state));
        if (previous != null && previous.activeGeneration != writer.transactionId) {
            DatabaseExecutor.execute((SotaCatalogDatabase_Impl) dao.base, false, true, new DatabaseJob(12, previous.activeGeneration));
        }
    }
}
