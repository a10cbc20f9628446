package unnamed;

public class DraftEntry {
}
