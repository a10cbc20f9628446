package unnamed;

public class PanelOwner {
}
