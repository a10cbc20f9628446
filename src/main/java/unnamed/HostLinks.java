package unnamed;

/**
 * The links a repository reaches its host through: host takes posted work, messages and
 * rejections, and monitor answers whether the service is available.
 */
public final class HostLinks {
    public final MainActivityBridge host;
    public final NetworkProbe monitor;

    public HostLinks(MainActivityBridge host, NetworkProbe monitor) {
        this.host = host;
        this.monitor = monitor;
    }
}
