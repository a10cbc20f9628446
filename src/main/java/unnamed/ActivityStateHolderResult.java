package unnamed;

public class ActivityStateHolderResult {
}
