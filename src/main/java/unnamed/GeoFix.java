package unnamed;

public class GeoFix {
}
