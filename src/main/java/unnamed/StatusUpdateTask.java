package unnamed;

/**
 * The spots badge update reposted to the main thread: it repeats the same update there, where
 * the badge's views may be touched.
 */
public final class StatusUpdateTask implements Runnable {
    public final SessionAdapter adapter;
    public final String description;
    public final int count;
    public final int color;
    public final boolean enabled;

    public StatusUpdateTask(SessionAdapter adapter, String description, int count, int color, boolean enabled) {
        this.adapter = adapter;
        this.description = description;
        this.count = count;
        this.color = color;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        adapter.updateSpotsBadge(count, color, description, enabled);
    }
}
