package unnamed;

public class DecodeTrace {
}
