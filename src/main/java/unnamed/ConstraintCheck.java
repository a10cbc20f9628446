package unnamed;

public class ConstraintCheck {
}
