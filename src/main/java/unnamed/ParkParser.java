package unnamed;

public class ParkParser {
}
