package unnamed;

public class DecodeMatcher {
}
