package unnamed;

public class BoolFlag {
}
