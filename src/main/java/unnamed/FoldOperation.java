package unnamed;

public class FoldOperation {
}
