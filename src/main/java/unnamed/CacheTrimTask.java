/*
 * Deletes the oldest rows from one of three cache tables on the Database passed to execute. Mode 0
 * trims the callsign hash cache, mode 1 the activity reference cache, and any other mode the QRZ
 * station cache. limit is the number of rows removed and is bound as the LIMIT of a subquery that
 * chooses them. Each statement is closed in a finally block, and execute always returns null.
 */
package unnamed;

public final class CacheTrimTask implements Executable {
    public final int mode;
    public final int limit;

    /**
     * The arguments come in the order limit, then mode, which is the reverse of the field order.
     */
    public CacheTrimTask(int limit, int mode) {
        this.mode = mode;
        this.limit = limit;
    }

    @Override
    public final Object execute(Object value) {
        // The statement calls may throw checked exceptions that this interface does not declare.
        try {
            switch (this.mode) {
                case 0: {
                    // The subquery keeps the limit rows with the lowest learnedOrder, with
                    // callsign breaking ties. With limit 3, the three earliest-learned callsigns
                    // are deleted.
                    SqlStatement statement = ((Database) value).prepare("DELETE FROM callsign_hash_cache WHERE callsign IN (SELECT callsign FROM callsign_hash_cache ORDER BY learnedOrder, callsign LIMIT ?)");
                    long evictionCount = this.limit;
                    try {
                        statement.bindLong(1, evictionCount);
                        statement.executeUpdate();
                    }
                    finally {
                        // Runs even when binding or the update throws, so the statement is closed
                        // on every path.
                        statement.close();
                    }
                    return null;
                }
                case 1: {
                    // Same pattern as mode 0, ordered by accessOrder with id as the tie-breaker.
                    SqlStatement statement = ((Database)value).prepare("DELETE FROM activity_reference_cache WHERE id IN (SELECT id FROM activity_reference_cache ORDER BY accessOrder, id LIMIT ?)");
                    long evictionCount = this.limit;
                    try {
                        statement.bindLong(1, evictionCount);
                        statement.executeUpdate();
                    }
                    finally {
                        statement.close();
                    }
                    return null;
                }
            }
            // Reached for every mode other than 0 and 1. Rows with the smallest fetchedAtMillis go
            // first, then by callsign.
            SqlStatement statement = ((Database)value).prepare("DELETE FROM qrz_station_cache WHERE callsign IN (SELECT callsign FROM qrz_station_cache ORDER BY fetchedAtMillis ASC, callsign ASC LIMIT ?)");
            long evictionCount = this.limit;
            try {
                statement.bindLong(1, evictionCount);
                statement.executeUpdate();
            }
            finally {
                statement.close();
            }
            return null;
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped. Writing it as a throw lets the compiler
            // see that the method ends here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased at run time, so any Throwable, including a checked
     * one, is thrown as it is without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
