package unnamed;

public class HostAction {
}
