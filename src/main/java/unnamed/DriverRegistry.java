package unnamed;

public class DriverRegistry {
}
