package unnamed;

public class BackDispatcherCore {
}
