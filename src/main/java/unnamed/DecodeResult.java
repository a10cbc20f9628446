package unnamed;

public class DecodeResult {
}
