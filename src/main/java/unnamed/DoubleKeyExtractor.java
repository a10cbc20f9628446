package unnamed;

public class DoubleKeyExtractor {
}
