package unnamed;

public class DecodeAnnotator {
}
