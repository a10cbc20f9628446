package unnamed;

public class PanelRefresh {
}
