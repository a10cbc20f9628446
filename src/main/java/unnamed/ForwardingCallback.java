package unnamed;

public class ForwardingCallback {
}
