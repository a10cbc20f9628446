package unnamed;

public class PanelToggle {
}
