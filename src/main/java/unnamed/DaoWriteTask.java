package unnamed;

public class DaoWriteTask {
}
