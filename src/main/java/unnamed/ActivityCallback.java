package unnamed;

public class ActivityCallback {
}
