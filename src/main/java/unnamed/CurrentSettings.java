package unnamed;

public class CurrentSettings {
}
