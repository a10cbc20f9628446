package unnamed;

public class PanelTask {
}
