package unnamed;

public class AreaShape {
}
