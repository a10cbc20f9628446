/*
 * Builds and throws the SQLException for a timed-out connection acquire. The message names the
 * requested pool type and describes both pools.
 */
package unnamed;

import android.database.SQLException;

import kotlin.Unit;

public final class PoolTimeoutSupplier implements ResultSource {
    public final PoolSet pools;
    public final boolean readOnly;

    public PoolTimeoutSupplier(PoolSet poolSet, boolean readOnly) {
        this.pools = poolSet;
        this.readOnly = readOnly;
    }

    @Override // unnamed.ResultSource
    public final Object create() {
        String type = this.readOnly ? "reader" : "writer";
        StringBuilder sb = new StringBuilder();
        sb.append("Timed out attempting to acquire a " + type + " connection.");
        sb.append("\n\nWriter pool:\n");
        PoolSet poolSet = this.pools;
        // The writer pool is described first and the reader pool second whatever was requested, so
        // "Timed out attempting to acquire a reader connection." still lists the writer pool
        // first.
        poolSet.writer.describe(sb);
        sb.append("Reader pool:");
        sb.append('\n');
        poolSet.reader.describe(sb);
        String str = sb.toString();
        try {
            // Reports the timeout by throwing an SQLException.
            Clock.throwSqlError(5, str);
            throw null;
        } catch (SQLException e) {
            throw e;
        }
    }
}
