package unnamed;

public class HostLinks {
}
