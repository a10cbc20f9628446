package unnamed;

public class ConnectionPanel {
}
