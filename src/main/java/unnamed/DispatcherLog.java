package unnamed;

public class DispatcherLog {
}
