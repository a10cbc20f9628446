package unnamed;

public class FetchStep {
}
