package unnamed;

public class ConnectivityBanner {
}
