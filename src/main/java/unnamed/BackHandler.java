package unnamed;

public class BackHandler {
}
