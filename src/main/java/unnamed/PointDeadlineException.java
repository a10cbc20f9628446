package unnamed;

public class PointDeadlineException {
}
