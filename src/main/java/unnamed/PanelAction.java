package unnamed;

public class PanelAction {
}
