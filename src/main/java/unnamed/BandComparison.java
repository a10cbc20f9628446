package unnamed;

public class BandComparison {
}
