package unnamed;

public class PskPresentation {
}
