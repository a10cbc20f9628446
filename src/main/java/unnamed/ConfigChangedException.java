package unnamed;

public class ConfigChangedException {
}
