package unnamed;

public class ParkListQuery {
}
