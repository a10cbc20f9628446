package unnamed;

public class ActivityMatchPair {
}
