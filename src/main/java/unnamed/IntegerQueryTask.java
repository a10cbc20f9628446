/*
 * Runs a fixed sequence of integer queries against the operator database, chosen by the value
 * code, and returns one of the results as the Callable result. Each query goes through
 * AdifLotwUtils.runQuery with the DAO's database. The getClass calls make a null result throw
 * NullPointerException before the next query runs.
 */
package unnamed;

import app.belleto.app.OperatorDataDatabase_Impl;

import java.util.concurrent.Callable;

public final class IntegerQueryTask implements Callable {
    public final int value;
    public final QsoLogRepository repository;

    public IntegerQueryTask(QsoLogRepository qsoLogRepository, int i) {
        this.value = i;
        this.repository = qsoLogRepository;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int i = this.value;
        QsoLogRepository qsoLogRepository = this.repository;
        switch (i) {
            case 0:
                OperatorDao operatorDao = qsoLogRepository.qsoDao;
                // Code 0 runs query 22 then 24 and returns the result of 24.
                Integer num2 = (Integer) AdifLotwUtils.runQuery(operatorDao.database, false, true, new ReadOperatorQueries(22));
                num2.getClass();
                Integer num3 = (Integer) AdifLotwUtils.runQuery(operatorDao.database, false, true, new ReadOperatorQueries(24));
                num3.getClass();
                return num3;
            default:
                OperatorDao operatorDao2 = qsoLogRepository.qsoDao;
                Integer num4 = (Integer) AdifLotwUtils.runQuery(operatorDao2.database, false, true, new ReadOperatorQueries(25));
                num4.getClass();
                OperatorDataDatabase_Impl operatorDataDatabase_Impl = operatorDao2.database;
                // Other codes run 25, 23 and 26 in that order and return the result of 23, not
                // that of the last query.
                Integer num5 = (Integer) AdifLotwUtils.runQuery(operatorDataDatabase_Impl, false, true, new ReadOperatorQueries(23));
                num5.getClass();
                Integer num6 = (Integer) AdifLotwUtils.runQuery(operatorDataDatabase_Impl, false, true, new ReadOperatorQueries(26));
                num6.getClass();
                return num5;
        }
    }
}
