package unnamed;

public class PanelHost {
}
