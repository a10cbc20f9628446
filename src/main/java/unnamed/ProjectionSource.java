package unnamed;

public class ProjectionSource {
}
