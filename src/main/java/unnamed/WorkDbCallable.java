/*
 * Callable whose kind picks one of three jobs. Kind 0 hands out the next job scheduler id from the
 * work database's preference table and stores the following one. Kind 1 checks the stored logbook
 * key against the remote book status and the saved local book, then returns a RuntimeServiceHub
 * for importing. Any other kind runs a DatabaseQuery3 on the OperatorDao's database and returns
 * its Integer.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

public final class WorkDbCallable implements Callable {
    public final int kind;
    public final Object target;

    public WorkDbCallable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() throws UnsupportedEncodingException, GeneralSecurityException, ImportException {
        switch (this.kind) {
            case 0:
                WorkDatabase workDatabase = ((WorkManagerImpl) this.target).workDatabase;
                Long storedId = workDatabase.x().getLongValue("next_job_scheduler_id");
                // A missing stored id counts as 0.
                int currentId = storedId != null ? (int) storedId.longValue() : 0;
                // Wraps to 0 after Integer.MAX_VALUE; for example, a stored 41 returns 41 and
                // stores 42.
                int i = currentId == Integer.MAX_VALUE ? 0 : currentId + 1;
                JobIdDao jobIdDao = workDatabase.x();
                PreferenceEntry jobIdPreference = new PreferenceEntry("next_job_scheduler_id", (long) i);
                // The next id is written before the current one is returned, so the following call
                // gets the next number.
                DatabaseExecutor.execute(jobIdDao.database, false, true, new SwitchDispatcher(20, jobIdDao, jobIdPreference));
                // A negative stored id is replaced by 1 and returned as 0; for example, a stored
                // -5 first writes -4, then writes 1, and returns 0.
                if (currentId < 0 || currentId > Integer.MAX_VALUE) {
                    JobIdDao resetDao = workDatabase.x();
                    PreferenceEntry resetPreference = new PreferenceEntry("next_job_scheduler_id", 1L);
                    DatabaseExecutor.execute(resetDao.database, false, true, new SwitchDispatcher(20, resetDao, resetPreference));
                    currentId = 0;
                }
                return Integer.valueOf(currentId);
            case 1:
                QsoSyncManager lotwImporter = (QsoSyncManager) this.target;
                QrzCredentials credentials = ((SettingsStore) lotwImporter.lock).loadQrzLogbookKey();
                // An empty key or book name throws before any remote status is fetched.
                if (credentials.apiKey.isEmpty() || credentials.bookName.isEmpty()) {
                    throw new GeneralSecurityException("QRZ Logbook key is not configured.");
                }
                DecoderCore bookStatus = ((RuntimeServiceHub) lotwImporter.context).fetchBookStatus(credentials.apiKey);
                LocalBookHolder localBookHolder = (LocalBookHolder) lotwImporter.lotwSpots;
                String str = credentials.bookName;
                LocalBook localBook = null;
                // The local book is looked up while holding the holder's monitor.
                synchronized (localBookHolder) {
                LocalBook foundBook = localBookHolder.store.lookupBook(str);
                localBook = foundBook;
                }
                // The saved book (its id, which the key holder keeps as bookName) must be the remote
                // status's book, and the local name and owner must match it; otherwise
                // GeneralSecurityException is thrown.
                if (localBook == null || !credentials.bookName.equals((String) bookStatus.bookId) || !localBook.name.equals((String) bookStatus.name) || !localBook.value.equals((String) bookStatus.owner)) {
                    throw new GeneralSecurityException("QRZ history logbook differs from the validated local book.");
                }
                // The import's readers take the book as its (id, owner) pair.
                return new RuntimeServiceHub(9, new ObjectPair(bookStatus.bookId, bookStatus.owner), credentials.apiKey);
            default:
                OperatorDao operatorDao = (OperatorDao) this.target;
                Integer num = (Integer) DatabaseExecutor.execute(operatorDao.database, false, true, new DatabaseQuery3(7));
                // Unboxing throws NullPointerException if the query returned null; otherwise the
                // value is returned unchanged.
                num.intValue();
                return num;
        }
    }
}
