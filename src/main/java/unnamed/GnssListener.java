package unnamed;

public class GnssListener {
}
