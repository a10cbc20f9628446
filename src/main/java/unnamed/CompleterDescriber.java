package unnamed;

public class CompleterDescriber {
}
