package unnamed;

public class HostTask {
}
