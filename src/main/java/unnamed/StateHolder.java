package unnamed;

public final class StateHolder {

    public final ApiClient apiClient;
    public final DatabaseInsertAdapter cache;

    public StateHolder(ApiClient apiClient) {
        this.apiClient = apiClient;
        // Each holder gets its own new cache rather than a shared one.
        this.cache = new DatabaseInsertAdapter(13);
    }

}
