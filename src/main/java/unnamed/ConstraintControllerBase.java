package unnamed;

public class ConstraintControllerBase {
}
