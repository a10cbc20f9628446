package unnamed;

public class QsoLogWorker {
}
