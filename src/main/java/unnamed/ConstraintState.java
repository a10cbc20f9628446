package unnamed;

public class ConstraintState {
}
