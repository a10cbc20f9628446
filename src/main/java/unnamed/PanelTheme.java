package unnamed;

public class PanelTheme {
}
