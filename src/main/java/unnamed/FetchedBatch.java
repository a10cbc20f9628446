package unnamed;

public class FetchedBatch {
}
