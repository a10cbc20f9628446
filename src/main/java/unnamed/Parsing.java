package unnamed;

public class Parsing {
}
