package unnamed;

public class ElementSource {
}
