package unnamed;

public class GridPanel {
}
