package unnamed;

public class ComponentLink {
}
