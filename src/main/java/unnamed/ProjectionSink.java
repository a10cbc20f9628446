package unnamed;

public class ProjectionSink {
}
