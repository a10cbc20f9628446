package unnamed;

public class CountedResult {
}
