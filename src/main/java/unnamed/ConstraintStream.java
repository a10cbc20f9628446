package unnamed;

public class ConstraintStream {
}
