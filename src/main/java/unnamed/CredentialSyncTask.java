package unnamed;

/**
 * Backfills ClubLog receipts for the saved credentials: every stored QSO of the station changed
 * since uploads were turned on gets a receipt if it has none. The work is the uploader's backfill
 * update, run on the database thread.
 */
public final class CredentialSyncTask implements Runnable {
    public final ClubLogUploader uploader;
    public final Credentials credentials;
    public final long updatedAtMs;
    public final int kind;

    public CredentialSyncTask(ClubLogUploader uploader, Credentials credentials, long updatedAtMs, int kind) {
        this.uploader = uploader;
        this.credentials = credentials;
        this.updatedAtMs = updatedAtMs;
        this.kind = kind;
    }

    @Override
    public void run() {
        new UiUpdate(uploader, credentials, updatedAtMs, kind).run();
    }
}
