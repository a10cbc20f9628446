package unnamed;

/**
 * A live stream the activity keeps open while it monitors (MainActivity.monitorStream). The screen
 * cleanup closes it with the other long-lived resources of the operating screen.
 */
public interface MonitorStream {
    void close();
}
