package unnamed;

public class DecodeContext {
}
