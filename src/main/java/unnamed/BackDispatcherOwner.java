package unnamed;

public class BackDispatcherOwner {
}
