package unnamed;

public interface PathTapListener {
}
