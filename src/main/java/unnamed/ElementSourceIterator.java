package unnamed;

public class ElementSourceIterator {
}
