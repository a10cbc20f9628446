package unnamed;

public class BooleanFlag {
}
