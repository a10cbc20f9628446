package unnamed;

public class Describable {
}
