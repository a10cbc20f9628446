package unnamed;

public class CancelTarget {
}
