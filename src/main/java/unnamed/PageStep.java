package unnamed;

public class PageStep {
}
