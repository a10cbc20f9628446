package unnamed;

public class HunterSettings {
}
