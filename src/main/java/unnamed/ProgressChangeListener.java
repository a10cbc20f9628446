package unnamed;

public class ProgressChangeListener {
}
