package unnamed;

public class FlagListener {
}
