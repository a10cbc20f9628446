package unnamed;

public class ActivityHook {
}
