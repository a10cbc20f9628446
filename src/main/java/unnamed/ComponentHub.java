package unnamed;

public class ComponentHub {
}
