package unnamed;

public class DecodeSource {
}
