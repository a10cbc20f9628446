package unnamed;

public class Collector {
}
