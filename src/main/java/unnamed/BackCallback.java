package unnamed;

public class BackCallback {
}
