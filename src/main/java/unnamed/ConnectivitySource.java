package unnamed;

public class ConnectivitySource {
}
