package unnamed;

public class ActivityReferenceEntry {
}
