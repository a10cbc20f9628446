package unnamed;

public class GnssManager {
}
