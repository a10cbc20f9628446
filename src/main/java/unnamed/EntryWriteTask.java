package unnamed;

public class EntryWriteTask {
}
