package unnamed;

/** A spot report feed the network supervisor may hold; disabling the supervisor stops it. */
public interface ReportFeed {
    void stop();
}
