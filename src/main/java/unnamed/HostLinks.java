package unnamed;

/**
 * The links a repository reaches its host through: host takes posted work, messages and
 * rejections, and monitor answers whether the service is available.
 */
public class HostLinks {
    public Object host;
    public Object monitor;

}
