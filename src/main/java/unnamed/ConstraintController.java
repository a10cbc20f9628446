package unnamed;

public class ConstraintController {
}
