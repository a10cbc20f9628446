package unnamed;

public class EntryTask {
}
