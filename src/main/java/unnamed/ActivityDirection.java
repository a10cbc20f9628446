package unnamed;

public class ActivityDirection {
}
