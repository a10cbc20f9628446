package unnamed;

public class BoundsQuery {
}
