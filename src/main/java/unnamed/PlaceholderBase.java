package unnamed;

public class PlaceholderBase {
}
