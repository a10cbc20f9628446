package unnamed;

public class PanelCallbacks {
}
