package unnamed;

public class QrzTask {
}
