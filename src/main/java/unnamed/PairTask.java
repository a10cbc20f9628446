package unnamed;

public class PairTask {
}
