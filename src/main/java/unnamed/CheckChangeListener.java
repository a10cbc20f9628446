package unnamed;

public class CheckChangeListener {
}
