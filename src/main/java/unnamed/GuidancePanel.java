package unnamed;

public class GuidancePanel {
}
