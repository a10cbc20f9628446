package unnamed;

public class AreaOverlayData {
}
