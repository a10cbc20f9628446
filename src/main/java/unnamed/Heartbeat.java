package unnamed;

/** The activity's heartbeat: its idle monitor, whose tracker the cleanup stamps with activity. */
public final class Heartbeat {
    public final IdleMonitor monitor;

    public Heartbeat(IdleMonitor monitor) {
        this.monitor = monitor;
    }
}
