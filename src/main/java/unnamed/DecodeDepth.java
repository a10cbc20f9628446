package unnamed;

public class DecodeDepth {
}
