package unnamed;

public class ConnectivityMonitor {
}
