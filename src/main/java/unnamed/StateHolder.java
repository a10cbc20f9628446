package unnamed;

/**
 * The work database's SystemIdInfo access: the database it queries and the insert adapter that
 * writes SystemIdInfo rows.
 */
public final class StateHolder {

    public final ApiClient apiClient;
    // The same database under the name the queries read it by.
    public final ApiClient database;
    public final LruCache2 state;

    public StateHolder(ApiClient apiClient) {
        this.apiClient = apiClient;
        this.database = apiClient;
        // Each holder gets its own new adapter rather than a shared one.
        this.state = new LruCache2(13);
    }

}
