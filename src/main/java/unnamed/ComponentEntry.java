package unnamed;

public class ComponentEntry {
}
