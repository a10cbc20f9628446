package unnamed;

public class Clocks {
}
