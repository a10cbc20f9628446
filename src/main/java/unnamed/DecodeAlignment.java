package unnamed;

public class DecodeAlignment {
}
