package unnamed;

public class BoolBase {
}
