package unnamed;

public class DetailsResult {
}
