/*
 * Builds one WorkManager database store per call, chosen by the index fixed at construction, each
 * bound to the same database.
 */
package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

public final class WorkDaoFactory implements ResultSource {
    public final int index;
    public final WorkDatabase_Impl database;

    public WorkDaoFactory(WorkDatabase_Impl database, int index) {
        this.index = index;
        this.database = database;
    }

    @Override
    public final Object create() {
        switch (index) {
            case 0 :
                return new CallsignRecordStore(database);
            case 1 :
                return new DependencyStore(database);
            case 2 :
                return new ProgressStore(database);
            case 3 :
                return new StateHolder(database);
            case 4 :
                return new SourceCache(database);
            case 5 :
                return new TagStore(database);
            // Any index other than 0 to 5, negatives included, yields a JobIdDao.
            default:
                return new JobIdDao(database);
        }
    }
}
