package unnamed;

public class QsoComparator {
}
