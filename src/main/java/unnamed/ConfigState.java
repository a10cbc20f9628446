package unnamed;

public class ConfigState {
}
