package unnamed;

public class HostCallback {
}
