package unnamed;

public class QsoPanelView {
}
