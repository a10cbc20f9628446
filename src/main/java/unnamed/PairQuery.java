package unnamed;

public class PairQuery {
}
