package unnamed;

public class CharFilter {
}
