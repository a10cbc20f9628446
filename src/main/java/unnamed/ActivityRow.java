package unnamed;

public class ActivityRow {
}
