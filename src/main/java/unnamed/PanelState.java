package unnamed;

public class PanelState {
}
