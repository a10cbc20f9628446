package unnamed;

public class ParkReference {
}
