package unnamed;

public class PairClickAction {
}
