package unnamed;

public class EntryOrder {
}
