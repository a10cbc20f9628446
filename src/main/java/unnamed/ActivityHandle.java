package unnamed;

public class ActivityHandle {
}
