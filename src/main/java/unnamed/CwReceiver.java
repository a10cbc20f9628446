package unnamed;

public class CwReceiver {
}
