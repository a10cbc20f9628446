/*
 * Runs a DAO query task keyed by the given id through DatabaseExecutor on the API client and
 * returns the result cast to Long.
 */
package unnamed;

public final class FrequencyLookup {
    public final ApiClient client;
    public final DatabaseInsertAdapter cache;

    public FrequencyLookup(ApiClient client) {
        this.client = client;
        this.cache = new DatabaseInsertAdapter(9);
    }

    public final Long lookupId(String id) {
        DaoQueryTask request = new DaoQueryTask(19, id);
        return (Long) DatabaseExecutor.runQuery(client, true, false, request);
    }
}
