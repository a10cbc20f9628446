package unnamed;

public class ParkLocations {
}
