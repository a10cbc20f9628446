package unnamed;

public class DismissChecker {
}
