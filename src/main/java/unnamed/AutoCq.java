package unnamed;

public class AutoCq {
}
