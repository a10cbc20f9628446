package unnamed;

public class BatchFunction {
}
