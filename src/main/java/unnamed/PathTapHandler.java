package unnamed;

public class PathTapHandler {
}
