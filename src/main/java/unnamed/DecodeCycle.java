package unnamed;

public class DecodeCycle {
}
