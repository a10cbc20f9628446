package unnamed;

public class CheckTask {
}
