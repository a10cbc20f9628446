package unnamed;

public class GpsLocation {
}
