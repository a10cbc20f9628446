package unnamed;

public class GridPosition {
}
