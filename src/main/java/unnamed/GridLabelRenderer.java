package unnamed;

public class GridLabelRenderer {
}
