/*
 * Runs one of two steps of a ClubLog sync for a contact record, chosen by kind. Kind 0 reads the
 * stored record, then has the database run a kind-1 copy of this task, which upserts the
 * clublog_sync row. It finally logs a ClubLog QSO activity when something changed.
 */
package unnamed;

import kotlin.Unit;

public final class ClubLogSyncTask implements Executable {
    public final int kind;
    public final OperatorDao dao;
    public final ContactRecord record;

    public ClubLogSyncTask(OperatorDao operatorDao, ContactRecord contactRecord, int kind) {
        this.kind = kind;
        this.dao = operatorDao;
        this.record = contactRecord;
    }

    @Override
    public final Object execute(Object argument) {
        switch (this.kind) {
            case 0:
                ContactRecord contactRecord = this.record;
                String note = contactRecord.truncatedNote;
                OperatorDao operatorDao = this.dao;
                // Read before the upsert so the comparison below sees the previous source and
                // note.
                ContactRecord existingValue = operatorDao.findRecordByKeys(contactRecord.key, contactRecord.name);
                AdifLotwUtils.runOnDatabase(operatorDao.database, false, true, new ClubLogSyncTask(operatorDao, contactRecord, 1));
                // An activity is added for a new record or when the source or the truncated note
                // differs; an unchanged resend adds none.
                if (existingValue == null || !existingValue.source.equals(contactRecord.source) || !existingValue.truncatedNote.equals(note)) {
                    operatorDao.insertQsoActivity(0, contactRecord.endedAt, contactRecord.key, "ClubLog", contactRecord.source, note);
                }
                return Unit.INSTANCE;
            default:
                // Kind 1 expects the database handed in by runOnDatabase as its argument.
                Database db = (Database) argument;
                // The clublog_sync row is written, or updated when it exists. Its adapters bind a
                // ClublogSyncRecord; a plain ContactRecord carries the same columns under its own
                // names.
                ContactRecord row = this.record;
                ClublogSyncRecord syncRow = row instanceof ClublogSyncRecord ? (ClublogSyncRecord) row
                        : new ClublogSyncRecord(row.key, row.name, row.source, row.raw, row.startedAt, row.endedAt,
                                row.tag, row.extra);
                this.dao.clublogSync.upsert((DatabaseConnection) db, syncRow);
                return null;
        }
    }
}
