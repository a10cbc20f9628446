package unnamed;

public class PositiveClickListener {
}
