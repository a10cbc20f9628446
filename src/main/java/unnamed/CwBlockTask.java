package unnamed;

public class CwBlockTask {
}
