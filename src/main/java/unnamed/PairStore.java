package unnamed;

public class PairStore {
}
