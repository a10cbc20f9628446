package unnamed;

public class Combiner {
}
