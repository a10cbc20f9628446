package unnamed;

public class PendingLookupIndex {
}
