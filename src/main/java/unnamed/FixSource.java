package unnamed;

public class FixSource {
}
