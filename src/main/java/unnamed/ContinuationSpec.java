package unnamed;

public class ContinuationSpec {
}
