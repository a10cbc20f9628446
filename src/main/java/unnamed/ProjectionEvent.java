package unnamed;

public class ProjectionEvent {
}
