package unnamed;

public class DispatcherHook {
}
