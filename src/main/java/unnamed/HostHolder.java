package unnamed;

public class HostHolder {
}
