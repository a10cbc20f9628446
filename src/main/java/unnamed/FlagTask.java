package unnamed;

public class FlagTask {
}
