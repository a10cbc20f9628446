package unnamed;

public class CqWorker {
}
