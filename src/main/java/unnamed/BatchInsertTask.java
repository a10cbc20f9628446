package unnamed;

public class BatchInsertTask {
}
