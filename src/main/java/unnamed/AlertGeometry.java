package unnamed;

public class AlertGeometry {
}
