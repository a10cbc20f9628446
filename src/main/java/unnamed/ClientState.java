package unnamed;

public class ClientState {
}
